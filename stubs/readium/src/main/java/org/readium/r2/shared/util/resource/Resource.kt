// Stand-in for the Readium kotlin toolkit (not served by any registry here): only the members this app calls.
package org.readium.r2.shared.util.resource

import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.Try
import java.io.File
import java.util.zip.ZipFile

/** One entry of a publication's zip, read on demand. */
class Resource(private val file: File, val path: String) : AutoCloseable {
    suspend fun read(): Try<ByteArray, Error> = try {
        ZipFile(file).use { zip ->
            val e = zip.getEntry(path) ?: return Try.failure(Error("没有这个资源：$path"))
            Try.success(zip.getInputStream(e).use { it.readBytes() })
        }
    } catch (t: Throwable) {
        Try.failure(Error("读取失败：$path", t))
    }

    override fun close() {}
}
