/*
 * Streams a book file to disk on the IO dispatcher, resuming from the local file length with a
 * Range header. The response code decides between an exception, an early return and a write.
 * Progress is reported per chunk, and the final byte count is checked against the expected total.
 */
package com.torvofen.ebook.api

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * 下载书籍 [fmt] 到 [dest]。
 *
 * 支持**断点续传**：[dest] 已存在则从当前字节偏移带 `Range: bytes=N-` 续传。[onProgress] 回报
 * (已下载, 总大小)——总大小取 `Content-Length`（续传时加上已有字节）；总大小未知（-1）时
 * UI 做不定进度。收尾按累计字节数校验完整。
 *
 * 401/403/302/307 视为无权限或未登录；超出下载额度（429）抛 [Api.QuotaExceeded]。
 * 服务端未回 206 时 [dest] 被覆盖。
 */
suspend fun Api.downloadBook(
    id: Int,
    fmt: String,
    dest: File,
    onProgress: (done: Long, total: Long) -> Unit,
) {
    withContext(Dispatchers.IO) {
        dest.parentFile?.mkdirs()
        // The current file length becomes the resume offset; 0 sends a plain request without
        // Range.
        val existing = if (dest.exists()) dest.length() else 0L

        val req = Request.Builder()
            .url(downloadUrl(id, fmt))
            .header("Accept", "application/json") // 429 时解析返回的 JSON 额度信息
            .apply { if (existing > 0) header("Range", "bytes=$existing-") }
            .build()
        client.newCall(req).execute().use { resp ->
            when (resp.code) {
                401, 403 -> throw IOException("没有下载权限（需登录或 VIP）")
                302, 307 -> throw IOException("请先登录后再下载")
                429 -> {
                    // A missing or unparsable body falls back to not VIP, limit 0 and action
                    // download.
                    val b = runCatching { JSONObject(resp.body?.string().orEmpty()) }.getOrNull()
                    throw Api.QuotaExceeded(
                        b?.optBoolean("is_vip") ?: false,
                        b?.optInt("limit") ?: 0,
                        b?.optString("action", "download") ?: "download",
                    )
                }
                416 -> { // 范围无效：本地偏移已越过全长 → 本地即完整（有 Range 才可能 416）
                    // With no local bytes, a 416 falls through and its body is written like a
                    // normal response.
                    if (existing > 0) return@withContext
                }
                else -> if (resp.code !in 200..299) throw IOException("下载失败（HTTP ${resp.code}）")
            }
            // A 200 after a Range request carries the whole file, so the file is truncated and
            // rewritten from offset 0.
            val append = resp.code == 206 && existing > 0
            val body = resp.body ?: throw IOException("空响应")
            // Example: 4000 bytes on disk and a 206 with Content-Length 6000 gives total 10000,
            // and done starts at 4000.
            val total = if (body.contentLength() < 0) -1L else body.contentLength() + (if (append) existing else 0L)
            var done = if (append) existing else 0L
            body.byteStream().use { input ->
                FileOutputStream(dest, append).use { out ->
                    val buf = ByteArray(65536)
                    while (true) {
                        val n = input.read(buf)
                        if (n <= 0) break
                        out.write(buf, 0, n)
                        done += n
                        onProgress(done, total)
                    }
                }
            }
            // This check is skipped when total is -1 or 0. A short stream leaves its bytes on
            // disk, so a retry resumes from them.
            if (total > 0 && done != total) throw IOException("下载不完整，请重试")
        }
    }
}
