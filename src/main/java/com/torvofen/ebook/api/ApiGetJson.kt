/*
 * GETs the site root plus path on the IO dispatcher and parses the body as a JSON object.
 */
package com.torvofen.ebook.api

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONObject

suspend fun Api.get(path: String): JSONObject = withContext(Dispatchers.IO) {
    val r = Api.client.newCall(Request.Builder().url("https://ebook.example$path").build()).execute()
    r.use {
        // A 401 maps to Api.Unauthorized, kept apart from the generic IOException used for other
        // non-2xx codes.
        if (it.code == 401) throw Api.Unauthorized()
        if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
        JSONObject(it.body?.string() ?: throw IOException("空响应"))
    }
}
