/*
 * Tells the server to end the session, ignoring any failure, then clears the cookie store
 * regardless.
 */
package com.torvofen.ebook.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

/** 退出登录：通知服务端删会话并清空本地 cookie。网络失败也要清本地登录态。 */
suspend fun Api.logout() = withContext(Dispatchers.IO) {
    try { Api.client.newCall(Request.Builder().url("${Api.BASE}/accounts/logout/").build()).execute().close() }
    catch (e: Throwable) {}
    Api.cookieStore.clear()
}
