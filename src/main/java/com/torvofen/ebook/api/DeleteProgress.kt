/*
 * Sends a CSRF-bearing DELETE to clear one book's reading progress.
 */
package com.torvofen.ebook.api

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** `DELETE /api/book/<id>/progress/`清除阅读进度（带 CSRF）。 */
suspend fun Api.deleteProgress(bookId: Int) = withContext(Dispatchers.IO) {
    val req = withCsrf(Request.Builder().url("${Api.BASE}/api/book/$bookId/progress/")).delete().build()
    // As with the other calls, 401 raises Unauthorized and any other non-2xx code IOException.
    client.newCall(req).execute().use { r ->
        if (r.code == 401) throw Api.Unauthorized()
        if (r.code !in 200..299) throw IOException("HTTP ${r.code}")
    }
}
