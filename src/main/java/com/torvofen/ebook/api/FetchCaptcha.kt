/*
 * Requests the login page first and discards its body, then downloads the captcha image and
 * decodes it into a Bitmap.
 */
package com.torvofen.ebook.api

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** `GET /captcha/`，取验证码图片。先请求一次登录页。*/
suspend fun Api.fetchCaptcha(): Bitmap = withContext(Dispatchers.IO) {
    // 先打开登录页，再取验证码。
    client.newCall(Request.Builder().url("${Api.BASE}/accounts/login/").build()).execute().close()
    // The nanoTime parameter makes each captcha URL distinct.
    val req = Request.Builder().url("${Api.BASE}/captcha/?t=${System.nanoTime()}").build()
    client.newCall(req).execute().use { r ->
        val bytes = r.body?.bytes() ?: throw IOException("验证码加载失败")
        // Undecodable bytes give null here and raise the same IOException as an empty body; the
        // status code is never checked.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw IOException("验证码加载失败")
    }
}
