/*
 * Logs in by first GETting the login page so the cookie store holds a csrftoken, then posting the
 * form with that token as both field and header. Success needs a 301–303 reply plus a sessionid
 * cookie; anything else returns text from the page's errorlist or a fixed fallback.
 */
package com.torvofen.ebook.api

import com.torvofen.ebook.lib.Prefs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.FormBody
import okhttp3.Request

/** 一步登录：拉 csrf → POST 账号密码+验证码。成功 null；失败返回错误信息。 */
suspend fun Api.login(username: String, password: String, captcha: String): String? =
    withContext(Dispatchers.IO) {
        Api.client.newCall(Request.Builder().url("${Api.BASE}/accounts/login/").build()).execute().close()
        val csrf = Api.cookieStore.value("csrftoken") ?: return@withContext "网络异常，请重试"
        val form = FormBody.Builder()
            .add("username", username).add("password", password).add("captcha", captcha)
            .add("csrfmiddlewaretoken", csrf).build()
        val req = Request.Builder()
            .url("${Api.BASE}/accounts/login/")
            .header("X-CSRFToken", csrf)
            .header("Referer", "${Api.BASE}/accounts/login/")
            .post(form).build()
        // 不跟随重定向：登录成功返回 3xx，据此及 sessionid 判断是否成功。
        Api.client.newBuilder().followRedirects(false).build().newCall(req).execute().use { r ->
            if (r.code in 301..303 && Api.cookieStore.value("sessionid") != null) {
                // Only the username is persisted here; the session itself stays in the cookie
                // store.
                Prefs.username = username
                null
            } else {
                // Error text is read only from a 200 page, with the first errorlist's tags
                // stripped, e.g. <li>Bad code</li> becomes Bad code.
                val html = if (r.code == 200) r.body?.string() ?: "" else ""
                Regex("errorlist[^>]*>(.*?)</ul>", RegexOption.DOT_MATCHES_ALL).find(html)?.groupValues?.get(1)
                    ?.replace(Regex("<[^>]+>"), "")?.trim()?.takeIf { it.isNotBlank() }
                    ?: "登录失败：用户名、密码或验证码不正确"
            }
        }
    }
