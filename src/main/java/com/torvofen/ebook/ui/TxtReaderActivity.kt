package com.torvofen.ebook.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.style.BackgroundColorSpan
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.torvofen.ebook.api.Api
import com.torvofen.ebook.databinding.ActivityTxtReaderBinding
import com.torvofen.ebook.lib.Library
import com.torvofen.ebook.lib.Prefs
import com.torvofen.ebook.tts.BookText
import com.torvofen.ebook.tts.TtsEvents
import com.torvofen.ebook.tts.TtsService
import com.torvofen.ebook.tts.TtsSession
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * TXT 阅读器：没有章节，整本一个 content。ScrollView + 单 TextView 装全文，scrollY/可滚动高度当进度。
 * TTS 复用 TtsService，把 [BookText.Chapter] 直接塞给 [TtsSession.plainChapter] 走合成。
 */
class TxtReaderActivity : AppCompatActivity() {

    /**
     * View binding set in onCreate before any other member touches views; every method below
     * assumes it is initialized.
     */
    private lateinit var b: ActivityTxtReaderBinding
    private var book: Library.LocalBook? = null
    /** 解析出的单章节 —— TTS 朗读用 */
    private var chapter: BookText.Chapter? = null
    /** 段首字符偏移（TextView 全文里第 i 段的起始位置） */
    private var paraStarts: IntArray? = null
    /** 当前句级高亮 span + 全文字符范围 */
    private var hlSpan: BackgroundColorSpan? = null
    /**
     * Two-element [start, end) character range of the current highlight in the full text, kept so
     * applyTheme can re-add the span in the new color.
     */
    private var hlRange: IntArray? = null
    /**
     * Wall-clock millis of the last throttled save from onScrolled; 0 lets the first scroll save
     * at once.
     */
    private var lastSave = 0L
    /**
     * Written from TtsEvents callbacks, which may arrive off the main thread, and read by UI
     * handlers, so it is marked volatile.
     */
    @Volatile
    private var ttsReading = false
    /**
     * Counts Paragraph events since startTts reset it to 0; it is only passed to the panel for
     * display.
     */
    private var ttsPara = 0
    /** Set once the saved position has been scrolled to; a pause before that saves nothing. */
    private var progressRestored = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityTxtReaderBinding.inflate(layoutInflater)
        setContentView(b.root)
        // Top bar takes the top and side insets, bottom area the bottom ones, so neither sits
        // under the system bars.
        applyEdgeInsets(b.topBar, bottom = false)
        applyEdgeInsets(b.bottomArea, top = false)
        // Keeps the screen on while the activity is shown, so long reading or listening is not cut
        // off by screen timeout.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        b.bookTitle.text = intent.getStringExtra(EXTRA_TITLE).orEmpty()

        b.backBtn.setOnClickListener { finish() }
        b.fontMinus.setOnClickListener { changeFont(-0.2) }
        b.fontPlus.setOnClickListener { changeFont(+0.2) }
        b.themeBtn.setOnClickListener { cycleTheme() }
        b.ttsBtn.setOnClickListener { onTtsBtn() }
        b.ttsPanel.setListener(object : TtsPanelView.Listener {
            override fun onToggle() {
                if (ttsReading) stopTts() else startTts()
            }
            // These three only reach the service while reading; restartForSetting returns early
            // otherwise.
            override fun onEngine(engine: String) = restartForSetting(TtsService.ACTION_ENGINE, TtsService.EXTRA_ENGINE, engine)
            override fun onVoice(voice: String) = restartForSetting(TtsService.ACTION_VOICE, TtsService.EXTRA_VOICE, voice)
            override fun onRate(rate: Float) = restartForSetting(TtsService.ACTION_RATE, TtsService.EXTRA_RATE, rate)
        })
        // Runs before the book is loaded, so the panel shows the idle state until startTts.
        syncTtsPanel()
        applyTheme(Prefs.readerTheme)

        b.scroll.setOnScrollChangeListener { _, _, y, _, _ -> onScrolled(y) }

        // 朗读进度：每段推进时滚动跟随 + 句级高亮；停止时清除高亮
        TtsEvents.setListener { ev ->
            when (ev) {
                is TtsEvents.Event.Paragraph -> {
                    // follow and the UI block below each use runOnUiThread, since the listener may
                    // be invoked on another thread.
                    ttsPara++
                    follow(ev.progression)
                    runOnUiThread {
                        highlightSentence(ev.paraIdx, ev.off, ev.len)
                        syncTtsPanel()
                    }
                }
                is TtsEvents.Event.Stopped -> {
                    // Cleared before posting, so a toggle tapped right after Stopped already sees
                    // the idle state.
                    ttsReading = false
                    runOnUiThread {
                        clearSentenceHighlight()
                        syncTtsPanel()
                    }
                }
            }
        }

        // A missing extra yields 0, which goes to Library.get like any other id.
        val id = intent.getIntExtra(EXTRA_ID, 0)
        val book = Library.get(id)
        val file = book?.let { Library.file(it) }
        // Opens only when the library entry exists and its file is on disk; any other case shows a
        // toast and finishes.
        if (book != null && file != null && file.exists()) {
            this.book = book
            openBook(book, file)
            return
        }
        Toast.makeText(this, "本书尚未下载到本机", Toast.LENGTH_LONG).show(); finish()
    }

    private fun openBook(book: Library.LocalBook, file: File) {
        lifecycleScope.launch {
            try {
                // Reading and decoding the whole file runs on the IO dispatcher; the rest of the
                // block runs back on the launching context.
                val ch = withContext(Dispatchers.IO) { TxtReaderActivityParseTxtClosure(this@TxtReaderActivity, file)(this) }
                if (ch == null) {
                    Toast.makeText(this@TxtReaderActivity, "TXT 内容为空或无法解析", Toast.LENGTH_LONG).show()
                    finish(); return@launch
                }
                chapter = ch
                // 拼全文：段间用空行分隔，纯文本展示。段首偏移存下来做高亮定位。
                val sb = android.text.SpannableString(ch.paragraphs.joinToString("\n\n") { it.text })
                b.content.setText(sb, android.widget.TextView.BufferType.NORMAL)
                val starts = IntArray(ch.paragraphs.size)
                var pos = 0
                // Each start is the sum of earlier lengths plus 2 per separator, e.g. "ab" and
                // "cde" give "ab\n\ncde" and starts [0, 4].
                for (i in ch.paragraphs.indices) { starts[i] = pos; pos += ch.paragraphs[i].text.length + 2 }
                paraStarts = starts
                // New text carries no spans, so stale highlight references are dropped.
                hlSpan = null; hlRange = null
                applyFontSize()
                b.loading.visibility = View.GONE

                // 恢复进度：先取远端，没有再用本地，按 progression 滚过去
                val saved = Api.getProgress(book.id, book.fmt) ?: Prefs.localLocation(book.id, book.fmt)
                // Malformed JSON or a missing key falls back to 0.0, as does having no saved value
                // at all.
                val prog = saved?.let { runCatching { JSONObject(it).optDouble("progression", 0.0) }.getOrDefault(0.0) } ?: 0.0
                // Posted so the scroll happens after layout, when maxScroll reflects the real
                // content height.
                if (prog > 0) b.scroll.post { scrollToProg(prog); progressRestored = true } else progressRestored = true
                updateProgressText()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Toast.makeText(this@TxtReaderActivity, "打开失败：" + (e.message ?: e.javaClass.simpleName), Toast.LENGTH_LONG).show()
                finish()
            }
        }
    }

    /** 把 TXT 字节切成 [BookText.Chapter]（单章节），按段落算 progression。 */
    fun parseTxt(file: File): BookText.Chapter? {
        val text = decode(file.readBytes())
        val paras = splitParagraphs(text)
        if (paras.isEmpty()) return null
        // Each paragraph counts its length plus 1, so lengths 3 and 5 give total 10 and
        // progressions 0.0 and 0.4; the first is always 0 and every value is below 1.
        val total = paras.sumOf { it.length + 1 }
        var pos = 0
        val list = paras.map { body -> BookText.Paragraph(body, pos.toDouble() / total).also { pos += body.length + 1 } }
        // The href matches HREF and the id passed to TtsService.start.
        return BookText.Chapter(HREF, list)
    }

    /** utf-8 优先；decode 失败回退 gb18030（覆盖 GBK/GB2312 导出的旧 TXT）。 */
    private fun decode(bytes: ByteArray): String {
        return try {
            // REPORT makes invalid UTF-8 throw instead of being silently replaced, which is what
            // triggers the GB18030 fallback.
            val cs = java.nio.charset.StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(java.nio.charset.CodingErrorAction.REPORT)
                .onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPORT)
            cs.decode(java.nio.ByteBuffer.wrap(bytes)).toString()
        } catch (_: Throwable) {
            String(bytes, GB18030)
        }
    }

    /**
     * 段落分割：
     * - 标准：以**连续空行**（空行 ≥ 1）为段界，剥掉首尾空白（含全角空格），丢弃不足 2 字的段。
     * - 长段兜底：超过 500 字的段按中英文句末（。！？!?；;）再切细一点。
     */
    private fun splitParagraphs(text: String): List<String> {
        // CRLF and lone CR become LF first, so the blank-line regex only needs to handle \n.
        val normalized = text.replace("\r\n", "\n").replace('\r', '\n')
        // A break needs a newline, optional spaces, tabs or ideographic spaces, then at least one
        // more newline; single newlines stay inside a paragraph.
        val rough = normalized.split(Regex("\n[ \\t\u3000]*\n+"))
            .map { it.trim() }
            .filter { it.length >= 2 }
        // 太长的段（>500 字）按句末再细切
        val out = ArrayList<String>()
        for (p in rough) {
            if (p.length <= 500) { out.add(p); continue }
            // 按中文/英文句末切
            val parts = p.split(Regex("(?<=[。！？!?；;])"))
            val buf = StringBuilder()
            for (s in parts) {
                // Flushes before a sentence that would push the buffer past 500; a single sentence
                // longer than 500 still becomes one piece of that size.
                if (buf.length + s.length > 500 && buf.isNotEmpty()) { out.add(buf.toString()); buf.clear() }
                buf.append(s)
            }
            if (buf.isNotEmpty()) out.add(buf.toString())
        }
        return out
    }

    // ---- 进度：可滚动高度当 100%，scroll.scrollY 当已读量 ----
    private fun maxScroll(): Int = (b.scroll.getChildAt(0).height - b.scroll.height).coerceAtLeast(1)
    private fun currentProg(): Double = (b.scroll.scrollY.toDouble() / maxScroll()).coerceIn(0.0, 1.0)
    private fun scrollToProg(prog: Double) { b.scroll.scrollTo(0, (prog * maxScroll()).toInt()) }

    private fun onScrolled(y: Int) {
        updateProgressText()
        val now = System.currentTimeMillis()
        // Saves at most once per 5 seconds while scrolling; onPause covers whatever lies between
        // saves.
        if (now - lastSave >= SAVE_INTERVAL) { lastSave = now; saveProgress(currentProg()) }
    }

    private fun updateProgressText() {
        // Formatted with the default locale, e.g. 0.1234 becomes "12.3%".
        b.progressText.text = String.format("%.1f%%", currentProg() * 100)
    }

    private fun saveProgress(prog: Double) {
        val bk = book ?: return
        // Same {"progression": x} shape that openBook parses back.
        val locator = JSONObject().put("progression", prog).toString()
        // The local copy is written at once; the remote save runs in a coroutine and its failures
        // are swallowed.
        Prefs.saveLocalLocation(bk.id, bk.fmt, locator)
        lifecycleScope.launch { runCatching { TxtReaderActivitySaveProgressClosure(bk, locator)(this) } }
    }

    // ---- 字号 / 主题 ----
    private fun applyFontSize() { b.content.textSize = (Prefs.readerFontSize / 1.1).toFloat() * 18f }
    private fun changeFont(delta: Double) { Prefs.readerFontSize = (Prefs.readerFontSize + delta).coerceIn(0.6, 2.4); applyFontSize() }
    /**
     * Cycles light, sepia, dark, then light again; any unknown value also moves to sepia.
     */
    private fun cycleTheme() { Prefs.readerTheme = when (Prefs.readerTheme) { "light" -> "sepia"; "sepia" -> "dark"; else -> "light" }; applyTheme(Prefs.readerTheme) }

    fun applyTheme(theme: String) {
        // bg: ScrollView/整体背景；fg: 主文字；bar: 顶/底栏（半透明）；accent: 控件色
        val (bg, fg, bar) = when (theme) {
            "sepia" -> Triple(0xFFF8F2E4.toInt(), 0xFF5B4636.toInt(), 0xF2F1E8D5.toInt())
            "dark" -> Triple(0xFF121212.toInt(), 0xFFE8E0D5.toInt(), 0xF2242424.toInt())
            else -> Triple(0xFFFFFFFF.toInt(), 0xFF212121.toInt(), 0xF2FFFFFF.toInt())
        }
        val accent = when (theme) {
            "dark" -> 0xFFC9C2B8.toInt()
            "sepia" -> 0xFF7A5C44.toInt()
            else -> 0xFF2E4057.toInt()
        }
        b.root.setBackgroundColor(bg)
        b.scroll.setBackgroundColor(bg)
        b.topBar.setBackgroundColor(bar)
        b.bottomBar.setBackgroundColor(bar)
        b.content.setTextColor(fg)
        b.bookTitle.setTextColor(fg)
        b.progressText.setTextColor(fg)
        listOf(b.backBtn, b.fontMinus, b.fontPlus, b.themeBtn, b.ttsBtn).forEach { it.setTextColor(accent) }
        b.ttsPanel.theme(bar, accent)
        // 句级高亮：主题切换后用新色覆盖已挂着的 span
        hlRange?.let { rng ->
            (b.content.text as? android.text.Spannable)?.let { sp ->
                hlSpan?.let { sp.removeSpan(it) }
                val span = BackgroundColorSpan(hlColor())
                sp.setSpan(span, rng[0], rng[1].coerceAtMost(sp.length), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                hlSpan = span
            }
        }
        // The label names the theme the next tap switches to.
        b.themeBtn.text = when (theme) { "light" -> "护眼"; "sepia" -> "夜间"; else -> "日间" }
    }

    // ---- TTS：复用 TtsService，把 BookText.Chapter 直传 ----
    private fun onTtsBtn() {
        // Tapping hides a visible panel; showing it also starts reading if idle.
        if (b.ttsPanel.visibility == View.VISIBLE) b.ttsPanel.visibility = View.GONE
        else { b.ttsPanel.visibility = View.VISIBLE; if (!ttsReading) startTts() }
    }

    private fun startTts() {
        val ch = chapter ?: return
        // The publication is cleared so the service reads the plain chapter; both must be set
        // before TtsService.start.
        TtsSession.publication = null
        TtsSession.plainChapter = ch
        // Reading starts at the current scroll progression, not at the top.
        TtsService.start(this, HREF, currentProg())
        ttsReading = true; ttsPara = 0; syncTtsPanel()
    }
    private fun stopTts() { TtsService.stop(this); ttsReading = false; syncTtsPanel() }
    private fun restartForSetting(action: String, key: String, value: Any) {
        if (!ttsReading) return
        // Sends the changed setting as an action intent to the running service.
        val intent = Intent(this, TtsService::class.java).setAction(action)
        // Values of any other type are sent without an extra.
        when (value) { is String -> intent.putExtra(key, value); is Float -> intent.putExtra(key, value) }
        startService(intent)
    }

    private fun follow(prog: Double) {
        // Moves the view to the event's progression with an animated scroll.
        runOnUiThread { b.scroll.smoothScrollTo(0, (prog * maxScroll()).toInt()) }
    }

    /** 段首 + 句级偏移 → 全文字符区间，挂一个淡色 BackgroundColorSpan。 */
    private fun highlightSentence(paraIdx: Int, off: Int, len: Int) {
        val starts = paraStarts ?: return
        val sp = b.content.text as? android.text.Spannable ?: return
        if (paraIdx !in starts.indices) return
        hlSpan?.let { sp.removeSpan(it) }
        // Example: starts [0, 4], paraIdx 1, off 2, len 3 gives range 6 to 9, with the end clamped
        // to the text length.
        val start = starts[paraIdx] + off
        val end = (start + len).coerceAtMost(sp.length)
        // Empty or fully out-of-range spans are skipped, leaving the previous span removed.
        if (end <= start) return
        hlRange = intArrayOf(start, end)
        val span = BackgroundColorSpan(hlColor())
        sp.setSpan(span, start, end, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        hlSpan = span
    }
    private fun clearSentenceHighlight() {
        val sp = b.content.text as? android.text.Spannable ?: return
        hlSpan?.let { sp.removeSpan(it) }
        hlSpan = null; hlRange = null
    }
    /** 半透明高亮底色 —— 跟随当前主题。 */
    private fun hlColor(): Int = when (Prefs.readerTheme) {
        "dark" -> 0x668D6E00.toInt()
        else -> 0x66FFB300.toInt()
    }
    /**
     * Preferences are reloaded before syncing, so changes made elsewhere show up in the panel.
     */
    private fun syncTtsPanel() {
        b.ttsPanel.refreshPrefs()
        b.ttsPanel.sync(ttsReading, ttsPara)
    }

    /**
     * Saves on every pause once the saved position is restored, regardless of the 5-second
     * throttle.
     */
    override fun onPause() { super.onPause(); if (progressRestored) saveProgress(currentProg()) }
    override fun onDestroy() {
        // Shared TTS state is torn down only when finishing, so a configuration change keeps
        // reading going.
        if (isFinishing) { TtsService.stop(this); TtsEvents.clear(); TtsSession.plainChapter = null; TtsSession.publication = null }
        super.onDestroy()
    }

    companion object {
        const val EXTRA_ID = "id"
        const val EXTRA_TITLE = "title"
        /** TXT 的“章节标识”——本地没有章节，统一用文件名 */
        const val HREF = "book.txt"
        private val GB18030 = java.nio.charset.Charset.forName("GB18030")
        private const val SAVE_INTERVAL = 5000L
        /**
         * Packs the two extras that onCreate reads back.
         */
        fun start(ctx: Context, bookId: Int, title: String) {
            ctx.startActivity(Intent(ctx, TxtReaderActivity::class.java).putExtra(EXTRA_ID, bookId).putExtra(EXTRA_TITLE, title))
        }
    }
}
