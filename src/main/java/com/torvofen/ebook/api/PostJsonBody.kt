/*
 * Sends the JSON body as a POST to Api.BASE plus path, with CSRF added by Api.withCsrf, blocks on
 * the call and returns the parsed response object.
 */
package com.torvofen.ebook.api

import java.io.IOException

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * 向 [path] 发 JSON POST（带 CSRF）并把响应解析为 JSON。
 * 401 抛 [Api.Unauthorized]，其它非 2xx 或空响应抛 [IOException]。
 */
@Throws(IOException::class)
internal suspend fun postJson(path: String, body: JSONObject): JSONObject {
    val req = Api.withCsrf(Request.Builder().url(Api.BASE + path))
        .post(body.toString().toRequestBody(Api.JSON_MEDIA)).build()
    // use closes the response on every path, including each throw below.
    Api.client.newCall(req).execute().use { r ->
        if (r.code == 401) throw Api.Unauthorized()
        if (r.code !in 200..299) throw IOException("HTTP ${r.code}")
        val text = r.body?.string() ?: throw IOException("空响应")
        return JSONObject(text)
    }
}
