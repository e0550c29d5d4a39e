/*
 * Toggles the book's favourite state through the API and shows the result on the detail screen.
 * The state the server returns is copied into the activity's `detail` and button label. An
 * `Unauthorized` error shows a session-expired toast, and any other error shows a generic failure
 * toast.
 */
package com.torvofen.ebook.ui

import android.widget.Toast
import com.torvofen.ebook.api.Api
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.toggleFavorite(d: Api.BookDetail, activity: BookDetailActivity) =
    BookDetailActivityOnFavClosure(d, activity)(this)

internal class BookDetailActivityOnFavClosure(
    private val d: Api.BookDetail,
    private val activity: BookDetailActivity,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        with(activity) {
            try {
                val now = Api.toggleFavorite(d.id)
                // Uses the returned state rather than flipping the old flag, so the screen matches
                // the server.
                detail = d.copy(isFavorited = now)
                b.favBtn.text = if (now) "★ 已收藏" else "☆ 收藏"
            } catch (e: Api.Unauthorized) {
                Toast.makeText(this, "登录已过期", Toast.LENGTH_SHORT).show()
            } catch (e: Throwable) {
                Toast.makeText(this, "操作失败", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
