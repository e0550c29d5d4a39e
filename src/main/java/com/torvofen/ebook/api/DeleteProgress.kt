/*
 * Sends a CSRF-bearing DELETE to clear one book's reading progress.
 */
package com.torvofen.ebook.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** `DELETE /api/book/<id>/progress/`清除阅读进度（带 CSRF）。 */
suspend fun Api.deleteProgress(bookId: Int) = withContext(Dispatchers.IO) {
    val req = withCsrf(Request.Builder().url("${Api.BASE}/api/book/$bookId/progress/")).delete().build()
    // The status is ignored, so only exceptions from execute reach the caller.
    client.newCall(req).execute().close()
}
