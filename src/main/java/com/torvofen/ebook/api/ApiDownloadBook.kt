/*
 * Downloads a book into dest on the IO dispatcher, resuming from the file's current length with an
 * HTTP Range header and reporting cumulative bytes after each read of up to 64 KiB; failures
 * surface as IOException.
 */
package com.torvofen.ebook.api

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

/** 下载电子书文件，边下载边回调 (已下载字节, 总字节)；onProgress 可能在 IO 线程回调。 */
suspend fun Api.downloadBook(
    dest: File,
    id: Int,
    fmt: String,
    onProgress: (downloaded: Long, total: Long) -> Unit,
): Unit = withContext(Dispatchers.IO) {
    // The mkdirs result is ignored; if the directory can't be made, FileOutputStream fails to open
    // below and throws.
    dest.parentFile?.mkdirs()
    // 已有部分内容则断点续传：只补下剩余字节。
    val existing = if (dest.exists()) dest.length() else 0L
    val req = Request.Builder().url(Api.downloadUrl(id, fmt)).apply {
        if (existing > 0) header("Range", "bytes=$existing-")
    }.build()
    Api.client.newCall(req).execute().use { r ->
        if (r.code == 401 || r.code == 403) throw IOException("没有下载权限（需登录或 VIP）")
        // 416 且本地已有内容：视为已下载完成，直接返回。
        if (r.code == 416) {
            // When existing is 0, a 416 falls through and its body is written from the start like
            // any other reply.
            if (existing > 0) return@withContext
        } else if (!r.isSuccessful) throw IOException("下载失败（HTTP ${r.code}）")
        val append = (r.code == 206) && existing > 0   // Range 被认可 → 追加；否则当作整文件从头覆写
        val remaining = r.body?.contentLength() ?: -1L
        // Example: 1000 bytes on disk and a 206 with 500 remaining gives total 1500; an unknown
        // length (-1) keeps total at -1, which skips the completeness check.
        val total = if (remaining < 0) -1L else remaining + if (append) existing else 0L
        var written = if (append) existing else 0L
        (r.body ?: throw IOException("空响应")).byteStream().use { input ->
            FileOutputStream(dest, append).use { out ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n <= 0) break
                    out.write(buf, 0, n)
                    written += n
                    onProgress.invoke(written, total)
                }
            }
        }
        // 凭内容长度校验，不完整则抛出。
        if (total > 0 && written != total) throw IOException("下载不完整，请重试")
    }
}
