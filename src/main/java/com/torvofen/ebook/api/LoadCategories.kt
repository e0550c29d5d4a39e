/*
 * Fetches the category list through get and maps each JSON entry to a CategoryItem; any failure
 * yields an empty list.
 */
package com.torvofen.ebook.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** `GET /api/categories/`。任何失败降级为空列表。 */
suspend fun Api.categories(): List<Api.CategoryItem> = withContext(Dispatchers.IO) {
    // A failed request, including Unauthorized from get, returns empty instead of throwing.
    val j = runCatching { get("/api/categories/") }.getOrNull() ?: return@withContext emptyList()
    runCatching {
        val arr = j.getJSONArray("categories")
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // A missing count becomes 0, but a missing id or name empties the whole list.
            Api.CategoryItem(o.getInt("id"), o.getString("name"), o.optInt("count"))
        }
    }.getOrDefault(emptyList())
}
