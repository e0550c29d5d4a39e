/*
 * Robolectric tests of the main screens against the server AppTestBase starts. They cover tab
 * switching, paged and filtered book lists, favourites, downloads, quota and key settings, and
 * login and logout. Each test builds an activity, drives it with clicks, and then either runs the
 * main looper with idle or polls with waitFor, because network results arrive asynchronously. The
 * private helpers find the current fragment and the list, switch tabs through their navPill, and
 * press the positive button of the latest dialog.
 */
package com.torvofen.ebook

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.torvofen.ebook.api.Api
import com.torvofen.ebook.lib.Library
import com.torvofen.ebook.lib.Prefs
import com.torvofen.ebook.ui.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class MainScreensTest : AppTestBase() {
    /**
     * setup runs create, start and resume, so the first screen is attached before the test acts.
     */
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun MainActivity.current() = supportFragmentManager.findFragmentById(R.id.container)
    /**
     * Clicks the pill inside the given tab container, then idles so the fragment transaction
     * commits before current() is read.
     */
    private fun MainActivity.tab(id: Int) {
        findViewById<View>(id).findViewById<View>(R.id.navPill).performClick()
        idle()
    }
    private fun MainActivity.list() = findViewById<RecyclerView>(R.id.recycler)
    /**
     * A depth-first search that returns the first EditText in the view tree, or null if there is
     * none.
     */
    private fun editTextIn(v: View): EditText? = v as? EditText
        ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editTextIn(g.getChildAt(it)) } }
    /**
     * Defaults to the most recently shown dialog; idling afterwards lets the work posted by the
     * click run.
     */
    private fun confirm(d: AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test fun tabsSwitchScreens() {
        val a = main()
        assertTrue(a.current() is BooksFragment)
        a.tab(R.id.navFavorites); assertTrue(a.current() is FavoritesFragment)
        a.tab(R.id.navDownloads); assertTrue(a.current() is DownloadsFragment)
        a.tab(R.id.navMine); assertTrue(a.current() is MineFragment)
        // The tab clicked last is the one marked selected.
        assertTrue(a.findViewById<View>(R.id.navMine).findViewById<View>(R.id.navPill).isSelected)
    }

    @Test fun bookListFiltersAndPages() {
        val a = main()
        val info = a.findViewById<TextView>(R.id.pageInfo)
        // The full list spans two pages with three books on the first, so the page text shows page
        // 1 of 2.
        waitFor("first page") { a.list().adapter!!.itemCount == 3 && info.text == "第 1/2 页" }
        a.findViewById<View>(R.id.nextBtn).performClick()
        // The second page holds the remaining two books.
        waitFor("second page") { info.text == "第 2/2 页" && a.list().adapter!!.itemCount == 2 }
        a.findViewById<EditText>(R.id.searchInput).setText("旧城")
        a.findViewById<View>(R.id.searchBtn).performClick()
        // A keyword search resets to a single page with one match.
        waitFor("keyword") { a.list().adapter!!.itemCount == 1 && info.text == "第 1/1 页" }
        a.findViewById<EditText>(R.id.searchInput).setText("")
        // Clearing the keyword and searching again brings back the unfiltered list before a
        // category is chosen.
        a.findViewById<View>(R.id.searchBtn).performClick()
        val chips = a.findViewById<android.view.ViewGroup>(R.id.categoryChips)
        // Chips load asynchronously; three are expected, and the one at index 2 is tapped.
        waitFor("chips") { chips.childCount == 3 }
        chips.getChildAt(2).performClick()   // 散文 2
        waitFor("category") { a.list().adapter!!.itemCount == 2 }
    }

    @Test fun favouritesListShowsFavourites() {
        login()
        // The favourite is set through the API before the activity exists, so the tab's first
        // fetch already includes it.
        runBlocking { Api.toggleFavorite(3) }
        val a = main()
        a.tab(R.id.navFavorites)
        waitFor("favourites") { a.list().adapter!!.itemCount == 1 }
    }

    @Test fun downloadsOpenAndDelete() {
        login(); download(3, "txt", "旧城志")
        val a = main()
        a.tab(R.id.navDownloads)
        // Without a measure and layout pass the RecyclerView has no child views, and
        // findViewHolderForAdapterPosition would return null.
        a.list().measure(0, 0); a.list().layout(0, 0, 320, 400)
        val item = a.list().findViewHolderForAdapterPosition(0)!!.itemView
        item.performClick()
        // Tapping a downloaded txt book starts TxtReaderActivity.
        assertEquals(TxtReaderActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        item.findViewById<View>(R.id.delete).performClick()
        // Deletion waits for the confirmation dialog; after it, both the list entry and the local
        // file are gone.
        confirm()
        assertEquals(0, a.list().adapter!!.itemCount)
        assertFalse(Library.fileOf(3, "txt").exists())
    }

    @Test fun mineShowsQuotaAndKeepsMimoKey() {
        login()
        val a = main()
        a.tab(R.id.navMine)
        val quota = a.findViewById<TextView>(R.id.quota)
        // A null read allowance is shown as unlimited, while downloads show the five that remain.
        waitFor("quota") { quota.text == "今日剩余：阅读 不限 本 · 下载 5 本" }
        a.findViewById<View>(R.id.mimoKeyBtn).performClick()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog's input is found by walking its decor view.
        val input = editTextIn(d.window!!.decorView)!!
        input.setText("sk-local-mimo-key")
        confirm(d)
        assertEquals("sk-local-mimo-key", Prefs.mimoKey)
        // After saving, the status line reports the key as configured.
        assertTrue(a.findViewById<TextView>(R.id.mimoKeyStatus).text.startsWith("MiMo Key：已配置"))
    }

    @Test fun loginShowsServerErrorThenSucceedsAndLogsOut() {
        val c = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val a = c.get()
        waitFor("captcha") { server.lastCaptcha() != null }
        val first = server.lastCaptcha()
        a.findViewById<EditText>(R.id.username).setText(stubs.server.StubServer.USER)
        a.findViewById<EditText>(R.id.password).setText(stubs.server.StubServer.PASSWORD)
        // The captcha 0000 is expected to be rejected, so the first attempt produces the server's
        // error toast.
        a.findViewById<EditText>(R.id.captcha).setText("0000")
        a.findViewById<View>(R.id.loginBtn).performClick()
        waitFor("error") { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == "验证码错误" }
        // A failed attempt fetches a new captcha, so the test waits until the server has issued a
        // different one and then enters it.
        waitFor("new captcha") { server.lastCaptcha() != first }
        a.findViewById<EditText>(R.id.captcha).setText(server.lastCaptcha())
        a.findViewById<View>(R.id.loginBtn).performClick()
        // A successful login finishes LoginActivity and stores the username in Prefs.
        waitFor("login") { a.isFinishing }
        assertTrue(Api.isLoggedIn())
        assertEquals(stubs.server.StubServer.USER, Prefs.username)

        val m = main()
        m.tab(R.id.navMine)
        // On the Mine tab the loginBtn ID logs out once confirmed, and the username label falls
        // back to its logged-out text.
        m.findViewById<View>(R.id.loginBtn).performClick()
        confirm()
        waitFor("logout") { !Api.isLoggedIn() && m.findViewById<TextView>(R.id.username).text == "未登录" }
    }
}
