/*
 * Loads the login page first so its cookies land in the shared client, then fetches the captcha
 * image and decodes it into a Bitmap; a missing or undecodable body throws IOException.
 */
package com.torvofen.ebook.api

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

/** 拉取登录页验证码图片（同一 cookie 容器，识别与提交同会话一致）。 */
suspend fun Api.fetchCaptcha(): Bitmap = withContext(Dispatchers.IO) {
    Api.client.newCall(Request.Builder().url("https://ebook.example/accounts/login/").build()).execute().close()
    // The nanoTime query parameter gives every request a distinct URL.
    val r = Api.client.newCall(Request.Builder().url("https://ebook.example/captcha/?t=${System.nanoTime()}").build()).execute()
    r.use {
        val b = it.body?.bytes() ?: throw IOException("验证码加载失败")
        BitmapFactory.decodeByteArray(b, 0, b.size) ?: throw IOException("验证码加载失败")
    }
}
