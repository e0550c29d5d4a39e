/*
 * Checks resumable EPUB downloads and their refusals, TXT decoding and paragraph splitting, and
 * the update check up to the install intent. The download steps reuse one cache file, so each step
 * relies on the bytes the previous one left: a full fetch, then a resume after the file is cut to
 * 100 bytes, then a call on the complete file that must fetch nothing.
 */
package com.torvofen.ebook

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import com.torvofen.ebook.api.Api
import com.torvofen.ebook.api.downloadBook
import com.torvofen.ebook.ui.MainActivity
import com.torvofen.ebook.ui.TxtReaderActivity
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class RulesTest : AppTestBase() {
    private val epub = File("stubs/server/data/fog-harbour.epub").readBytes()
    private fun dest() = File(RuntimeEnvironment.getApplication().cacheDir, "b.epub")

    @Test fun downloadResumesAndStopsOnRangeAndQuota() = runBlocking {
        login()
        val f = dest()
        Api.downloadBook(1, "epub", f) { _, _ -> }                          // 200
        assertArrayEquals(epub, f.readBytes())
        f.writeBytes(epub.copyOf(100))
        var first = -1L to -1L
        Api.downloadBook(1, "epub", f) { d, t -> if (first.first < 0) first = d to t }   // 206, appended
        assertArrayEquals(epub, f.readBytes())
        // The first progress report already counts the 100 bytes kept on disk, so its downloaded
        // value exceeds 100 and its total is the whole file, not the part still missing.
        assertEquals(epub.size.toLong(), first.second)
        assertTrue(first.first > 100)
        Api.downloadBook(1, "epub", f) { _, _ -> fail("a complete file fetches nothing") }   // 416
        assertArrayEquals(epub, f.readBytes())
        // Book 4 is VIP-only; the refusal must reach the caller as an IOException with exactly
        // this message.
        val e = assertThrows(IOException::class.java) { runBlocking { Api.downloadBook(4, "epub", File(f.parent, "vip")) { _, _ -> } } }
        assertEquals("没有下载权限（需登录或 VIP）", e.message)
        val n = File(f.parent, "n")
        // Deleting n before each try makes every request start at byte 0, so each one counts
        // against the download quota. Within ten tries, the first failure must be QuotaExceeded,
        // carrying the limit of 5 and the download action.
        val q = (1..10).firstNotNullOf {
            n.delete()
            runCatching { runBlocking { Api.downloadBook(1, "epub", n) { _, _ -> } } }.exceptionOrNull()
        } as Api.QuotaExceeded
        assertEquals(listOf(false, 5, "download"), listOf(q.isVip, q.limit, q.action))
    }

    @Test fun txtDecodingAndParagraphSplit() {
        val a = Robolectric.buildActivity(TxtReaderActivity::class.java).get()
        val dir = RuntimeEnvironment.getApplication().cacheDir
        val gb = File(dir, "gb.txt").apply { writeBytes("旧城\r\n\u3000\r\n东门。".toByteArray(charset("GB18030"))) }
        assertEquals(listOf("旧城", "东门。"), a.parseTxt(gb)!!.paragraphs.map { it.text })
        // Sixty copies of a ten-character sentence form one 600-character line, which the expected
        // lengths show split into 500 and 100. The one-character first line gives no paragraph of
        // its own.
        val long = "十个字的句子写满了。".repeat(60)
        val utf = File(dir, "u.txt").apply { writeText("甲\n\n$long\n\n\n尾声两字") }
        val ch = a.parseTxt(utf)!!
        assertEquals(listOf(500, 100, 4), ch.paragraphs.map { it.text.length })
        assertEquals(0.0, ch.paragraphs[0].startProgress, 0.0)
        assertNull(a.parseTxt(File(dir, "e.txt").apply { writeText(" \n\n ") }))
    }

    @Test fun updateCheckFindsNewerVersionAndOffersInstall() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(a.packageManager).setCanRequestPackageInstalls(true)   // the user allowed installs
        com.torvofen.ebook.UpdateChecker.check(a, true)
        waitFor("dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        var install: Intent? = null
        // nextStartedActivity hands out each started intent only once, so the elvis fallback keeps
        // an ACTION_VIEW intent already found while later polls return other intents or null.
        waitFor("install intent") { install = shadowOf(a).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } ?: install; install != null }
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertEquals("content", install!!.data!!.scheme)
    }
}
