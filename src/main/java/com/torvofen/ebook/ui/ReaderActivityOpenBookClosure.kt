/*
 * Opens an EPUB on the IO dispatcher, picks a starting position, stores everything in the shared
 * ReaderSession object, and then attaches the reader fragment. openBookTask just builds the
 * closure and runs it in the caller's scope. The fragment is constructed with no arguments, so the
 * session is the only data handed to it here. Any failure other than cancellation shows a toast
 * and finishes the activity.
 */
package com.torvofen.ebook.ui

import android.view.View
import android.widget.Toast
import com.torvofen.ebook.R
import com.torvofen.ebook.api.Api
import com.torvofen.ebook.lib.Library
import com.torvofen.ebook.lib.Prefs
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.readium.r2.navigator.epub.EpubNavigatorFactory
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.asset.AssetRetriever
import org.readium.r2.shared.util.http.DefaultHttpClient
import org.readium.r2.streamer.PublicationOpener
import org.readium.r2.streamer.parser.DefaultPublicationParser

/**
 * 打开 EPUB，把书籍身份、Publication 与初始进度放进 ReaderSession，
 * 再把阅读界面（EpubReaderFragment）加进容器；失败时提示并关闭 Activity。
 */
internal suspend fun CoroutineScope.openBookTask(book: Library.LocalBook, activity: ReaderActivity, file: File) =
    ReaderActivityOpenBookClosure(book, activity, file)(this)

internal class ReaderActivityOpenBookClosure(
    private val book: Library.LocalBook,
    private val activity: ReaderActivity,
    private val file: File,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Parsing runs off the main thread. getOrThrow turns a failed retrieve or open into an
            // exception, which the generic catch below handles.
            val pub = withContext(Dispatchers.IO) {
                val http = DefaultHttpClient()
                val retriever = AssetRetriever(activity.contentResolver, http)
                val asset = retriever.retrieve(file).getOrThrow()
                val parser = DefaultPublicationParser(activity, http, retriever, null, emptyList())
                PublicationOpener(parser).open(asset, allowUserInteraction = false).getOrThrow()
            }

            // 远端进度优先；拿不到再退回本机缓存，都没有则从头开始。
            var loc: Locator? = null
            // Api.getProgress runs on the caller's dispatcher, not inside the IO block. The local
            // copy is read only when the remote result is null.
            val remote = Api.getProgress(book.id, book.fmt)
            val json = remote ?: Prefs.localLocation(book.id, book.fmt)
            // Malformed progress JSON gives a null locator instead of failing the open, so the
            // book starts from the beginning.
            if (json != null) loc = try { Locator.fromJSON(JSONObject(json)) } catch (e: Throwable) { null }

            // All session fields are set before the fragment is added below.
            ReaderSession.bookId = book.id
            ReaderSession.fmt = book.fmt
            ReaderSession.publication = pub
            ReaderSession.factory = EpubNavigatorFactory(pub)
            ReaderSession.initialLocator = loc

            // commitNow 同步提交，阅读 Fragment 立即加进容器。
            activity.supportFragmentManager.beginTransaction()
                .add(R.id.readerContainer, EpubReaderFragment())
                .commitNow()
            // The loading view is hidden only after the fragment is attached.
            activity.b.loading.visibility = View.GONE
        } catch (e: CancellationException) {
            throw e   // 协程取消必须向上传播，不能当成"打开失败"吞掉
        } catch (e: Throwable) {
            // Falls back to the exception class name when the message is null.
            Toast.makeText(activity, "打开失败：" + (e.message ?: e.javaClass.simpleName),
                Toast.LENGTH_LONG).show()
            activity.finish()
        }
    }
}
