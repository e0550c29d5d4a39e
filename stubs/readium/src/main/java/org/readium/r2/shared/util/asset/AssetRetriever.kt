// Stand-in for the Readium kotlin toolkit (not served by any registry here): only the members this app calls.
package org.readium.r2.shared.util.asset

import android.content.ContentResolver
import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.http.DefaultHttpClient
import java.io.File

/** A local file to be opened as a publication. */
class Asset(val file: File)

class AssetRetriever(@Suppress("UNUSED_PARAMETER") contentResolver: ContentResolver, @Suppress("UNUSED_PARAMETER") httpClient: DefaultHttpClient) {
    fun retrieve(file: File): Try<Asset, Error> =
        if (file.isFile && file.canRead()) Try.success(Asset(file)) else Try.failure(Error("文件不存在：${file.name}"))
}
