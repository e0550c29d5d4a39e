/*
 * Downloads a book in the chosen format to a local file and shows progress on the detail screen,
 * then records the finished file in the local library. After that it opens the EPUB or TXT reader,
 * or stays on the page with a toast and refreshed buttons. The closure runs inside the activity's
 * scope and uses its binding `b`, its `downloading` flag and `updateButtons`. Any failure other
 * than cancellation resets the same UI state as success and shows the error text.
 */
package com.torvofen.ebook.ui

import android.view.View
import android.widget.Toast
import com.torvofen.ebook.api.Api
import com.torvofen.ebook.api.downloadBook
import com.torvofen.ebook.lib.Library
import kotlinx.coroutines.CoroutineScope
import java.io.File

/**
 * Builds the closure and runs it straight away in the receiver scope, so the caller suspends until
 * the download and its follow-up are done.
 */
internal suspend fun CoroutineScope.downloadBook(d: Api.BookDetail, fmt: String, dest: File, activity: BookDetailActivity) =
    BookDetailActivityDownloadClosure(d, fmt, dest, activity)(this)

internal class BookDetailActivityDownloadClosure(
    private val d: Api.BookDetail,
    private val fmt: String,
    private val dest: File,
    private val activity: BookDetailActivity,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        with(activity) {
            try {
                // Each progress callback is posted to the root view, so the widget updates run on
                // its UI thread.
                Api.downloadBook(d.id, fmt, dest) { curr, total ->
                    b.root.post {
                        // A non-positive total means the size is unknown, so only the downloaded amount is shown
                        if (total > 0) {
                            // Multiplying before dividing keeps the integer percentage from
                            // truncating to 0: 5242880 of 10485760 bytes gives 524288000 /
                            // 10485760 = 50.
                            val pct = (curr * 100 / total).toInt()
                            b.downloadProgress.progress = pct
                            // Converts bytes to MB with one decimal, so 5242880 bytes becomes
                            // "5.0".
                            val mbCurr = "%.1f".format(curr / 1024.0 / 1024.0)
                            val mbTotal = "%.1f".format(total / 1024.0 / 1024.0)
                            b.mainBtn.text = "下载中 $mbCurr/$mbTotal MB"
                        } else {
                            val mb = "%.1f".format(curr / 1024.0 / 1024.0)
                            b.mainBtn.text = "下载中 $mb MB"
                        }
                    }
                }
                // This only runs after `downloadBook` returns, so only a completed file is
                // recorded, and its size is read from disk.
                Library.put(
                    Library.LocalBook(
                        id = d.id,
                        title = d.title,
                        author = d.author,
                        cover = d.cover,
                        fmt = fmt,
                        size = dest.length(),
                        addedAt = System.currentTimeMillis(),
                    )
                )
                downloading = false
                b.downloadProgress.visibility = View.GONE
                when (fmt) {
                    "epub" -> ReaderActivity.start(this, d.id, d.title)
                    "txt" -> TxtReaderActivity.start(this, d.id, d.title)
                    else -> {
                        Toast.makeText(this, "已下载到「已下载」栏目", Toast.LENGTH_SHORT).show()
                        updateButtons(d)
                    }
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Cancellation is rethrown so the coroutine stops instead of being caught as a
                // failure below.
                throw e
            } catch (e: Throwable) {
                downloading = false
                b.downloadProgress.visibility = View.GONE
                updateButtons(d)
                Toast.makeText(this, e.message ?: "下载失败", Toast.LENGTH_LONG).show()
            }
        }
    }
}
