/*
 * Shows one book's details from the server and drives a single main button that opens a local
 * copy, sends the user to login, or starts a download. The id and title come in as intent extras
 * set by start; onCreate shows the title at once and calls load, which fills the views and caches
 * the result in detail. updateButtons and onMainBtn check the same conditions in the same order,
 * so the label always matches what a tap does. The downloading flag stops updateButtons from
 * replacing the progress label while a download runs.
 */
package com.torvofen.ebook.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import coil.Coil
import coil.request.ImageRequest
import com.torvofen.ebook.api.Api
import com.torvofen.ebook.databinding.ActivityBookDetailBinding
import com.torvofen.ebook.lib.Library
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class BookDetailActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_ID = "id"
        const val EXTRA_TITLE = "title"

        fun start(ctx: Context, id: Int, title: String) {
            ctx.startActivity(Intent(ctx, BookDetailActivity::class.java).apply {
                putExtra(EXTRA_ID, id)
                putExtra(EXTRA_TITLE, title)
            })
        }
    }

    internal lateinit var b: ActivityBookDetailBinding
    internal var detail: Api.BookDetail? = null
    internal var downloading = false

    /**
     * A missing extra yields id 0, which is still passed to Api.bookDetail.
     */
    private val bookId: Int get() = intent.getIntExtra(EXTRA_ID, 0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityBookDetailBinding.inflate(layoutInflater)
        setContentView(b.root)
        applyEdgeInsets(b.root)
        b.title.text = intent.getStringExtra(EXTRA_TITLE) ?: ""

        b.mainBtn.setOnClickListener { onMainBtn() }
        b.favBtn.setOnClickListener { onFav() }

        load()
    }

    override fun onResume() {
        super.onResume()
        // Re-evaluate buttons whenever this screen comes back to the foreground.
        detail?.let { updateButtons(it) }
    }

    private fun load() {
        // The request runs in lifecycleScope, so it is cancelled if the activity is destroyed
        // before the response arrives.
        lifecycleScope.launch {
            try {
                val d = Api.bookDetail(bookId)
                detail = d
                b.title.text = d.title
                b.author.text = d.author
                b.meta.text = "分类：${d.category} · 权限：${
                    when (d.visibility) { "vip" -> "VIP"; "login" -> "登录"; else -> "公开" }
                }"
                b.formats.text = d.formats.joinToString(" · ") {
                    // Sizes are in bytes and divided by 1,048,576, so 3,145,728 shows as "EPUB 3.0
                    // MB"; a format with no size entry shows its name only.
                    val mb = d.fileSizes[it]?.let { s -> " ${"%.1f".format(s / 1_048_576.0)} MB" } ?: ""
                    it.uppercase() + mb
                }
                b.description.text = d.description.ifBlank { "（暂无简介）" }
                if (d.cover.isNotBlank()) {
                    val cover = b.cover
                    Coil.imageLoader(cover.context).enqueue(
                        ImageRequest.Builder(cover.context).data(Api.absolute(d.cover)).target(cover).build()
                    )
                }
                updateButtons(d)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                Toast.makeText(this@BookDetailActivity, "加载失败：${t.message ?: t.javaClass.simpleName}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * A library entry whose file no longer exists counts as not downloaded, so the button offers a
     * download again.
     */
    private fun localBook(d: Api.BookDetail) = Library.get(d.id)?.takeIf { Library.file(it).exists() }

    internal fun updateButtons(d: Api.BookDetail) {
        // While a download runs, this returns early and keeps the disabled "下载中…" state.
        if (downloading) return
        b.favBtn.text = if (d.isFavorited) "★ 已收藏" else "☆ 收藏"
        // Enabled is reset first because only the blocking branches below turn it off again.
        b.mainBtn.isEnabled = true
        val local = localBook(d)
        b.mainBtn.text = when {
            // A local copy is checked before login and access, so a downloaded book stays readable
            // when logged out or without VIP.
            local != null -> if (local.fmt == "epub" || local.fmt == "txt") "阅读" else {
                b.mainBtn.isEnabled = false; "已下载（不支持阅读）"
            }
            !Api.isLoggedIn() -> "登录后下载"
            !d.canAccess -> { b.mainBtn.isEnabled = false; "VIP 专享" }
            d.formats.contains("epub") -> "下载并阅读"
            d.formats.contains("txt") -> "下载并阅读"
            else -> "下载（暂不支持在线阅读）"
        }
    }

    private fun onMainBtn() {
        val d = detail ?: return
        val local = localBook(d)
        when {
            local != null -> openLocal(local, d.title)
            !Api.isLoggedIn() -> startActivity(Intent(this, LoginActivity::class.java))
            // This matches the disabled VIP button and does nothing.
            !d.canAccess -> return
            else -> download(d)
        }
    }

    private fun openLocal(local: Library.LocalBook, title: String) {
        when (local.fmt) {
            "epub" -> ReaderActivity.start(this, local.id, title)
            "txt" -> TxtReaderActivity.start(this, local.id, title)
            else -> Toast.makeText(this, "该格式暂不支持阅读", Toast.LENGTH_SHORT).show()
        }
    }

    private fun onFav() {
        if (!Api.isLoggedIn()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            startActivity(Intent(this, LoginActivity::class.java))
            return
        }
        val d = detail ?: return
        lifecycleScope.launch { toggleFavorite(d, this@BookDetailActivity) }
    }

    private fun download(d: Api.BookDetail) {
        // epub is preferred, then txt, otherwise the first listed format; an empty list gives
        // null.
        val fmt = when {
            d.formats.contains("epub") -> "epub"
            d.formats.contains("txt") -> "txt"
            else -> d.formats.firstOrNull()
        }
        if (fmt == null) { Toast.makeText(this, "本书没有可用格式", Toast.LENGTH_SHORT).show(); return }
        // The flag is set before launching so that an onResume during the download keeps the
        // progress label.
        downloading = true
        b.mainBtn.isEnabled = false
        b.mainBtn.text = "下载中…"
        b.downloadProgress.visibility = View.VISIBLE
        b.downloadProgress.progress = 0
        val dest = Library.fileOf(d.id, fmt)
        lifecycleScope.launch { downloadBook(d, fmt, dest, this@BookDetailActivity) }
    }
}
