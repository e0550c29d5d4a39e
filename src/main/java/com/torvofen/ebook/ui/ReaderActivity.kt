/*
 * Hosts the book reader screen: it opens a locally stored book by id and forwards toolbar actions
 * to the reader fragment held in readerContainer. It also drives read-aloud through TtsService.
 * startTts sets ttsReading and ttsPara, TtsEvents callbacks advance the paragraph count or clear
 * the flag on Stopped, and syncTtsPanel pushes both values to the panel. Engine, voice and rate
 * changes reach the service as intent actions only while reading. When the activity is finishing,
 * onDestroy stops the service and clears the shared session objects.
 */
package com.torvofen.ebook.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.torvofen.ebook.R
import com.torvofen.ebook.databinding.ActivityReaderBinding
import com.torvofen.ebook.lib.Library
import com.torvofen.ebook.lib.Prefs
import com.torvofen.ebook.tts.TtsEvents
import com.torvofen.ebook.tts.TtsService
import com.torvofen.ebook.tts.TtsSession
import kotlinx.coroutines.launch
import java.io.File
import java.io.IOException
import org.readium.r2.shared.util.Try

class ReaderActivity : AppCompatActivity() {
    companion object {
        /**
         * Intent extra keys, written by start and read back in onCreate.
         */
        const val EXTRA_ID = "id"; const val EXTRA_TITLE = "title"
        /** 打开阅读器 */
        fun start(ctx: Context, bookId: Int, title: String) {
            ctx.startActivity(Intent(ctx, ReaderActivity::class.java)
                .putExtra(EXTRA_ID, bookId).putExtra(EXTRA_TITLE, title))
        }
    }

    lateinit var b: ActivityReaderBinding
    private var ttsPara = 0
    /**
     * Written both by UI click handlers and by TtsEvents callbacks, which post their UI work
     * through runOnUiThread, so the flag is marked Volatile.
     */
    @Volatile private var ttsReading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityReaderBinding.inflate(layoutInflater); setContentView(b.root)
        applyEdgeInsets(b.topBar, bottom = false); applyEdgeInsets(b.bottomArea, false)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // A missing id falls back to 0, and Library.get then decides whether such a book exists.
        val id = intent.getIntExtra(EXTRA_ID, 0); val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        b.bookTitle.text = title
        b.backBtn.setOnClickListener { finish() }
        b.tocBtn.setOnClickListener { reader()?.showToc() }
        b.fontMinus.setOnClickListener { reader()?.changeFont(-0.2) }
        b.fontPlus.setOnClickListener { reader()?.changeFont(0.2) }
        b.themeBtn.setOnClickListener { reader()?.cycleTheme() }
        b.ttsBtn.setOnClickListener { onTtsBtn() }
        b.ttsPanel.setListener(object : TtsPanelView.Listener {
            override fun onToggle() { if (ttsReading) stopTts() else startTts() }
            override fun onEngine(engine: String) = restartForSetting(TtsService.ACTION_ENGINE, TtsService.EXTRA_ENGINE, engine)
            override fun onVoice(voice: String) = restartForSetting(TtsService.ACTION_VOICE, TtsService.EXTRA_VOICE, voice)
            override fun onRate(rate: Float) = restartForSetting(TtsService.ACTION_RATE, TtsService.EXTRA_RATE, rate)
        })
        syncTtsPanel()
        applyTheme(Prefs.readerTheme)
        // Each Paragraph event adds one to ttsPara and moves the reader's view and highlight to
        // the spoken text. Stopped clears the reading flag and the highlight.
        TtsEvents.setListener { ev ->
            when (ev) {
                is TtsEvents.Event.Paragraph -> {
                    ttsPara++
                    reader()?.followSentence(ev.href, ev.text, ev.progression)
                    reader()?.highlightSentence(ev.href, ev.text)
                    runOnUiThread { syncTtsPanel() }
                }
                is TtsEvents.Event.Stopped -> {
                    ttsReading = false; reader()?.clearSentenceHighlight()
                    runOnUiThread { syncTtsPanel() }
                }
            }
        }

        val book = Library.get(id); val file = book?.let { Library.file(it) }
        // If the record or its file is missing, the activity shows a toast and finishes. The
        // return keeps openBook from running.
        if (book == null || file == null || !file.exists()) {
            Toast.makeText(this, "本书尚未下载到本机", Toast.LENGTH_LONG).show(); finish(); return
        }
        // Skipped when the activity is restored from saved state, so the book is not opened a
        // second time.
        if (savedInstanceState == null) openBook(book, file)
    }

    private fun onTtsBtn() {
        // 切换朗读面板；打开面板时若未在朗读则开始朗读
        val panel = b.ttsPanel
        // A second tap only hides the panel and does not stop reading.
        if (panel.visibility == View.VISIBLE) { panel.visibility = View.GONE; return }
        panel.visibility = View.VISIBLE
        if (!ttsReading) startTts()
    }

    private fun startTts() {
        val frag = reader() ?: return
        // currentPosition returns null while the reader is still locating its place. In that case
        // nothing is started and the flag stays false.
        val pos = frag.currentPosition() ?: run {
            Toast.makeText(this, "正在定位，请稍候再试", Toast.LENGTH_SHORT).show()
            return
        }
        // The publication must be handed to TtsSession before the service starts.
        TtsSession.publication = ReaderSession.publication
        TtsService.start(this, pos.first, pos.second)
        // The paragraph counter restarts at 0 for each new read-aloud run.
        ttsReading = true; ttsPara = 0
        syncTtsPanel()
    }
    private fun stopTts() { TtsService.stop(this); ttsReading = false; syncTtsPanel() }
    /** 改引擎/声音/语速：朗读中以 action 下发给 TtsService；未朗读时不发 */
    private fun restartForSetting(action: String, key: String, value: Any) {
        if (!ttsReading) return
        val i = Intent(this, TtsService::class.java).setAction(action)
        // Only String and Float values are attached. Any other type sends the action with no
        // extra.
        when (value) { is String -> i.putExtra(key, value); is Float -> i.putExtra(key, value) }
        startService(i)
    }
    private fun syncTtsPanel() { b.ttsPanel.refreshPrefs(); b.ttsPanel.sync(ttsReading, ttsPara) }
    /**
     * Returns null until an EpubReaderFragment is attached, so the button handlers then do
     * nothing.
     */
    private fun reader() = supportFragmentManager.findFragmentById(R.id.readerContainer) as? EpubReaderFragment

    private fun openBook(book: Library.LocalBook, file: File) {
        lifecycleScope.launch { openBookTask(book, this@ReaderActivity, file) }
    }

    fun toggleBars() {
        // Visibility is judged from topBar alone, and bottomArea is set to match it.
        val show = b.topBar.visibility != View.VISIBLE
        b.topBar.visibility = if (show) View.VISIBLE else View.GONE
        b.bottomArea.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun setProgress(text: String) { b.progressText.text = text }

    fun applyTheme(theme: String) {
        // Colors are ARGB values, and the bar uses alpha F2, which is slightly translucent. Any
        // theme other than sepia or dark gets the light palette.
        val (bg, fg, bar) = when (theme) {
            "sepia" -> Triple(0xFFF8F2E4.toInt(), 0xFF5B4636.toInt(), 0xF2F1E8D5.toInt())
            "dark" -> Triple(0xFF121212.toInt(), 0xFFE8E0D5.toInt(), 0xF2242424.toInt())
            else -> Triple(0xFFFFFFFF.toInt(), 0xFF212121.toInt(), 0xF2FFFFFF.toInt())
        }
        val btn = when (theme) { "dark" -> 0xFFC9C2B8.toInt(); "sepia" -> 0xFF7A5C44.toInt(); else -> 0xFF2E4057.toInt() }
        b.root.setBackgroundColor(bg); b.topBar.setBackgroundColor(bar); b.bottomBar.setBackgroundColor(bar)
        b.bookTitle.setTextColor(fg); b.progressText.setTextColor(fg)
        for (v in listOf<android.widget.TextView>(b.backBtn, b.tocBtn, b.fontMinus, b.fontPlus, b.themeBtn, b.ttsBtn)) v.setTextColor(btn)
        b.ttsPanel.theme(bar, btn)
        b.themeBtn.text = when (theme) { "light" -> "护眼"; "sepia" -> "夜间"; else -> "日间" }
    }

    override fun onDestroy() {
        // Runs only when the activity is finishing. A configuration-change recreation keeps the
        // service and the sessions alive.
        if (isFinishing) { TtsService.stop(this); TtsEvents.clear(); TtsSession.publication = null; ReaderSession.clear() }
        super.onDestroy()
    }
}

/** 把 Readium 的 Try 解开成值；失败时用其描述当异常抛出。 */
internal fun <S, E> Try<S, E>.getOrThrow(): S =
    getOrNull() ?: throw IOException("打开书籍失败：${failureOrNull().toString()}")
