/*
 * Robolectric tests of the book detail screen, the EPUB and TXT readers, and read-aloud through
 * TtsService. Books are downloaded from the server AppTestBase starts, and activities are opened
 * with the id and title extras. Each step waits with waitFor until the asynchronous UI or server
 * state it needs has appeared. For read-aloud, the test acts as the host by creating the service
 * from the intent the reader sent. It acts as the device engine by firing its init callback, and
 * it records the TtsEvents that reach the reader.
 */
package com.torvofen.ebook

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.torvofen.ebook.api.Api
import com.torvofen.ebook.api.deleteProgress
import com.torvofen.ebook.lib.Library
import com.torvofen.ebook.lib.Prefs
import com.torvofen.ebook.tts.TtsEvents
import com.torvofen.ebook.tts.TtsService
import android.speech.tts.TextToSpeech
import org.robolectric.shadows.ShadowTextToSpeech
import com.torvofen.ebook.ui.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ReadingTest : AppTestBase() {
    /** Opens [T] for book [id] with the extras that the app's own start functions put. */
    private inline fun <reified T : android.app.Activity> open(id: Int, title: String = "") = Robolectric.buildActivity(T::class.java,
        Intent(RuntimeEnvironment.getApplication(), T::class.java).putExtra("id", id).putExtra("title", title)).setup()

    /**
     * Waits until readerContainer holds a fragment, since the reader is added only after setup.
     */
    private fun epub() = open<ReaderActivity>(1, "雾港来信")
        .also { c -> waitFor("epub open") { c.get().supportFragmentManager.findFragmentById(R.id.readerContainer) != null } }
    /**
     * Throws ClassCastException if the container holds anything other than EpubReaderFragment.
     */
    private fun ReaderActivity.reader() = supportFragmentManager.findFragmentById(R.id.readerContainer) as EpubReaderFragment

    /**
     * Returns only once the loading view is hidden.
     */
    private fun txt(id: Int): TxtReaderActivity {
        val a = open<TxtReaderActivity>(id).get()
        waitFor("txt open") { a.findViewById<View>(R.id.loading).visibility == View.GONE }
        return a
    }

    /** Does the host's part: the service that the reader asked for is created and handed its intent. */
    private fun runStartedService(a: android.app.Activity): TtsService {
        // Robolectric does not create started services by itself, so the intent the reader sent is
        // taken from the shadow and must carry ACTION_START.
        val i = shadowOf(a).nextStartedService
        assertEquals(TtsService.ACTION_START, i.action)
        // create, then startCommand with flags 0 and start id 1, is the sequence the system would
        // call.
        return Robolectric.buildService(TtsService::class.java, i).create().startCommand(0, 1).get()
    }

    @Test fun detailFavouritesAndDownloadsIntoTheReader() {
        login()
        val a = open<BookDetailActivity>(1, "雾港来信").get()
        val main = a.findViewById<TextView>(R.id.mainBtn)
        // After the detail loads, the main button shows its download-and-read label, since
        // AppTestBase cleared the Library.
        waitFor("detail") { main.text == "下载并阅读" }
        a.findViewById<View>(R.id.favBtn).performClick()
        waitFor("favourite") { a.findViewById<TextView>(R.id.favBtn).text == "★ 已收藏" }
        // The server now lists book 1 as the only favourite.
        assertEquals(listOf(1), runBlocking { Api.favorites(1) }.books.map { it.id })
        main.performClick()
        // The download is done once Library records book 1, and the detail screen then starts
        // ReaderActivity with the same id.
        waitFor("download") { Library.get(1) != null }
        val next = shadowOf(a).nextStartedActivity
        assertEquals(ReaderActivity::class.java.name, next.component!!.className)
        assertEquals(1, next.getIntExtra("id", 0))
    }

    @Test fun vipBookStaysClosed() {
        login()
        val a = open<BookDetailActivity>(4).get()
        val main = a.findViewById<TextView>(R.id.mainBtn)
        // Book 4 shows the VIP label on a disabled button, so it cannot be opened.
        waitFor("detail") { main.text == "VIP 专享" }
        assertFalse(main.isEnabled)
    }

    @Test fun epubTocNextPageAndProgress() {
        login(); download(1, "epub", "雾港来信")
        val c = epub()
        val a = c.get()
        val r = a.reader()
        // Positions are compared by href, the first element of currentPosition.
        waitFor("first chapter") { r.currentPosition()?.first == "OEBPS/text/ch1.xhtml" }
        // A tap on the right third turns the page forward.
        val nav = r.childFragmentManager.fragments.first().requireView()
        // 0.9 of the screen width puts the touch well inside that third.
        val x = a.resources.displayMetrics.widthPixels * 0.9f
        // A down at time 0 and an up 50 ms later at the same point make a single tap.
        nav.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 100f, 0))
        nav.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, 100f, 0))
        waitFor("next chapter") { r.currentPosition()?.first == "OEBPS/text/ch2.xhtml" }
        a.findViewById<View>(R.id.tocBtn).performClick()
        val toc = ShadowDialog.getLatestDialog() as AlertDialog
        // The table of contents lists two chapters; picking the first jumps back to ch1.
        assertEquals(2, toc.listView.adapter.count)
        assertEquals("第一章 来信", toc.listView.adapter.getItem(0))
        shadowOf(toc.listView).performItemClick(0)
        waitFor("toc jump") { r.currentPosition()?.first == "OEBPS/text/ch1.xhtml" }
        // Pausing triggers the save, and the test polls the server until the stored locator names
        // ch1.xhtml.
        c.pause()
        waitFor("progress saved") { runBlocking { Api.getProgress(1, "epub") }?.contains("ch1.xhtml") == true }
        // After the delete the server holds no position, so getProgress gives null.
        runBlocking { Api.deleteProgress(1) }
        assertNull(runBlocking { Api.getProgress(1, "epub") })
    }

    @Test fun epubReaderSurvivesRecreationAndLeavingSoonAfter() {
        login(); download(1, "epub", "雾港来信")
        val c = epub()
        waitFor("first chapter") { c.get().reader().currentPosition() != null }
        // A rotation rebuilds the activity: the restored navigator finds its container, and only one stays.
        c.recreate()
        val r = c.get().reader()
        waitFor("reopened") { r.currentPosition()?.first == "OEBPS/text/ch1.xhtml" }
        // single() fails if two child fragments exist, and assertSame checks that the remaining
        // navigator's view sits directly in the reader's view.
        assertSame(r.requireView(), r.childFragmentManager.fragments.single().requireView().parent)
        // Leaving before the delayed font passes are due must not crash when they come.
        c.pause().stop().destroy()
        // idleFor advances the looper clock by three seconds, so tasks posted with a delay run
        // after destroy.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
    }

    @Test fun txtOpensGb18030AndRestoresProgress() {
        login(); download(3, "txt", "旧城志")
        Prefs.readerFontSize = 2.4
        // A server-side position at progression 0.5 is what the TXT reader should restore later.
        runBlocking { Api.saveProgress(3, "txt", "{\"progression\":0.5}") }
        // A file with no text closes the reader, and leaving it saves no position of 0.
        Library.fileOf(9, "txt").writeText(" ")
        // Registers the blank file in Library as book 9 so the reader can open it.
        Library.put(Library.LocalBook(9, "空", "", "", "txt", 1, 0))
        // pause runs after the reader has finished, which is when a position would be saved.
        open<TxtReaderActivity>(9).also { c -> waitFor("closed") { c.get().isFinishing } }.pause()
        assertNull(Prefs.localLocation(9, "txt"))
        val a = txt(3)
        // The shown text begins with the book's title, which only happens when the file is decoded
        // with the right charset.
        assertTrue(a.findViewById<TextView>(R.id.content).text.startsWith("旧城志"))
        // The progress label leaves 0.0% once the saved 0.5 position has been applied.
        waitFor("restored") { a.findViewById<TextView>(R.id.progressText).text.toString().let { it != "0.0%" && it.isNotEmpty() } }
    }

    /** Taps read-aloud in the TXT reader with the system engine; [events] gets what the reader gets. */
    private fun readAloudSystem(events: MutableList<TtsEvents.Event>): Pair<TxtReaderActivity, TtsService> {
        login(); download(3, "txt", "旧城志")
        Prefs.ttsEngine = Prefs.ENGINE_SYSTEM
        val a = txt(3)
        a.findViewById<View>(R.id.ttsBtn).performClick()
        // The click must come first because it installs the reader's listener, which is then
        // wrapped to record each event before forwarding it.
        val reader = TtsEvents.listener!!
        TtsEvents.listener = { events += it; reader(it) }
        val service = runStartedService(a)
        // The engine instance appears asynchronously, so the test waits for it before callers use
        // it.
        waitFor("engine created") { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        return a to service
    }

    @Test fun readAloudSystemEngineEmitsParagraphs() {
        val events = mutableListOf<TtsEvents.Event>()
        val a = readAloudSystem(events).first
        // The device's engine reports that it is ready, as the system does once it has bound.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        // Stopped is the last event once every paragraph has been spoken.
        waitFor("read to the end") { events.lastOrNull() is TtsEvents.Event.Stopped }
        val paras = events.filterIsInstance<TtsEvents.Event.Paragraph>()
        // The Paragraph events match, in order, the texts handed to the engine.
        assertEquals(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList, paras.map { it.text })
        assertEquals("旧城的城墙早已拆去，只留下几处门洞。", paras[1].text)
        // paraIdx counts from 0, so the second paragraph has index 1.
        assertEquals(1, paras[1].paraIdx)
        // A natural end carries no stop reason, and the panel button returns to its start label.
        assertNull((events.last() as TtsEvents.Event.Stopped).reason)
        assertEquals("开始朗读", a.findViewById<TextView>(R.id.ttsStopBtn).text)
    }

    @Test fun readAloudStartedAgainReadsOnlyFromTheNewPlace() {
        val events = mutableListOf<TtsEvents.Event>()
        val service = readAloudSystem(events).second
        // Started again at the last paragraph while the first loop still waits for the engine.
        service.onStartCommand(Intent(service, TtsService::class.java).setAction(TtsService.ACTION_START)
            .putExtra(TtsService.EXTRA_HREF, TxtReaderActivity.HREF).putExtra(TtsService.EXTRA_PROGRESSION, 0.99), 0, 2)
        // The engine reports ready only after the second start, so both start commands are pending
        // by then; start id 2 moved reading to progression 0.99.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        // Paragraph 3 is reached from the new position before reading stops.
        waitFor("last paragraph read") { events.lastOrNull() is TtsEvents.Event.Stopped && events.any { it is TtsEvents.Event.Paragraph && it.paraIdx == 3 } }
        // No paragraph 1 or 2 was emitted, so the loop from the first start did not carry on once
        // the engine came up.
        assertEquals(emptyList<Int>(), events.filterIsInstance<TtsEvents.Event.Paragraph>().map { it.paraIdx }.filter { it in 1..2 })
    }

    @Test fun readAloudMimoWithoutKeyStops() {
        login(); download(3, "txt", "旧城志")
        // ENGINE_MIMO with an empty key makes the service stop instead of reading.
        Prefs.ttsEngine = Prefs.ENGINE_MIMO; Prefs.mimoKey = ""
        val a = txt(3)
        a.findViewById<View>(R.id.ttsBtn).performClick()
        runStartedService(a)
        val stop = a.findViewById<TextView>(R.id.ttsStopBtn)
        // The stop button returning to its start label shows that the reader received the stop,
        // and a toast asks for the key.
        waitFor("stopped") { stop.text == "开始朗读" }
        assertEquals("请先在「我的」页面配置 MiMo Key", ShadowToast.getTextOfLatestToast())
    }

    @Test fun ttsRateStaysInBounds() {
        login(); download(3, "txt", "旧城志")
        val a = txt(3)
        // Thirty steps of 0.1 from any starting rate of 0.5 or more pass the 3.0 cap, and forty
        // steps down pass the 0.5 floor, so the labels show exactly the bounds.
        repeat(30) { a.findViewById<View>(R.id.ttsRatePlus).performClick() }
        assertEquals("3.0x", a.findViewById<TextView>(R.id.ttsRateText).text)
        repeat(40) { a.findViewById<View>(R.id.ttsRateMinus).performClick() }
        assertEquals("0.5x", a.findViewById<TextView>(R.id.ttsRateText).text)
    }
}
