/*
 * Fetches categories through Api.get and maps each JSON object to a CategoryItem, reading a
 * missing count as 0.
 */
package com.torvofen.ebook.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ── 公开 API ──
/** 分类列表。拉取失败返回空列表，不影响主流程。 */
suspend fun Api.categories(): List<Api.CategoryItem> = withContext(Dispatchers.IO) {
    try {
        val json = Api.get("/api/categories/")
        val arr = json.getJSONArray("categories")
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Api.CategoryItem(o.getInt("id"), o.getString("name"), o.optInt("count"))
        }
    } catch (e: Throwable) {
        emptyList()
    }
}
