/*
 * Sends a GET to the fixed host plus path and parses the body as a JSON object; categories calls
 * it.
 */
package com.torvofen.ebook.api

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

suspend fun Api.get(path: String): JSONObject = withContext(Dispatchers.IO) {
    client
        .newCall(Request.Builder().url("${Api.BASE}$path").build())
        .execute()
        .use { resp ->
            if (resp.code == 401) throw Api.Unauthorized()
            // A 401 raises Unauthorized; any other non-2xx code raises IOException.
            if (resp.code !in 200..299) throw IOException("HTTP ${resp.code}")
            JSONObject(resp.body?.string() ?: throw IOException("空响应"))
        }
}
