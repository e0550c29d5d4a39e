/*
 * A foreground Android service that reads book text aloud and pushes sentence-level highlight
 * events through TtsEvents. onStartCommand handles start, stop, voice, engine and rate intents,
 * and starts a "tts-reader" thread that runs readLoop. readLoop walks paragraphs, splits each into
 * sentence units, and hands them to one of two paths. The "mimo" path streams PCM from an SSE
 * endpoint into an AudioTrack and emits highlights when the playback head reaches each sentence's
 * first frame. The other path queues sentences on a TextToSpeech engine and waits for the last
 * one. stopRequested, startStopGen and teardownAudio coordinate the main thread with the worker
 * threads.
 */
package com.torvofen.ebook.tts

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Base64
import android.util.Log
import android.widget.Toast

import com.torvofen.ebook.lib.Prefs
import com.torvofen.ebook.ui.MainActivity

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import kotlin.concurrent.thread
import kotlin.text.Charsets

import kotlinx.coroutines.runBlocking

import org.json.JSONArray
import org.json.JSONObject

/**
 * 前台朗读服务：朗读循环 + AudioTrack 音频输出 + 通知栏停止控制。
 * engine: "mimo"=MiMo 云端流式合成，"multitts"=优先尝试第三方多语音引擎，其他=系统 TextToSpeech。
 */
class TtsService : Service() {

    /**
     * Volatile because teardownAudio may release it from the main thread while the reader thread
     * is writing to it.
     */
    @Volatile private var track: AudioTrack? = null
    /**
     * The open streaming request, kept so teardownAudio can disconnect it from another thread and
     * unblock a pending readLine.
     */
    @Volatile private var conn: HttpURLConnection? = null
    /** 累计送入 AudioTrack 的帧数（用于把"句子播到哪一帧"换算成真实播放进度） */
    private var framesWritten: Long = 0
    /** 按真实播放进度排队的高亮/进度事件 */
    private data class PendingPara(val startFrame: Long, val event: TtsEvents.Event.Paragraph)
    /**
     * Ordered by startFrame, since entries are appended in write order. Both teardownAudio and
     * speakMimoUnits clear it; teardownAudio does so from the main thread while the reader thread
     * polls it, so the queue is a concurrent one.
     */
    private val pendingParas = ConcurrentLinkedQueue<PendingPara>()
    // 64 位播放头归一化（AudioTrack 播放头为 32 位帧计数，会回卷），累计成单调 64 位
    @Volatile private var headTotal: Long = 0
    /**
     * The raw 32-bit head value seen by the previous playbackHead call. ensureTrack resets it
     * together with headTotal for each new track.
     */
    private var lastHeadRaw: Int = 0

    /**
     * Created lazily by ensureSystemTts and shut down only in onDestroy, so one engine instance
     * serves every paragraph.
     */
    private var sysTts: TextToSpeech? = null
    /**
     * Set to true only from the init callback, on the main thread, after an engine reports
     * SUCCESS.
     */
    @Volatile private var sysReady = false
    /** Set once the ready engine has its language, rate and progress listener. */
    private var sysConfigured = false
    /**
     * The id of the final sentence queued by speakSystemUnits. Only that utterance's done or error
     * callback releases sysLastLatch.
     */
    @Volatile private var sysLastUtterance: String? = null
    @Volatile private var sysLastLatch: CountDownLatch? = null
    /**
     * Set only while speakSystemUnits is waiting, so onStart callbacks that arrive after it
     * returns are dropped.
     */
    @Volatile private var sysUnitCallback: ((Int) -> Unit)? = null
    private var rate = 1.0f
    private var engine = Prefs.ENGINE_MIMO
    private var voice = "冰糖"
    private var worker: Thread? = null
    /**
     * Starts true, so restartIfReading does nothing until a START has set it false.
     */
    @Volatile private var stopRequested = true
    /**
     * curHref and curProgression record where reading currently is, so restartIfReading can resume
     * from that spot.
     */
    @Volatile private var curHref: String? = null
    @Volatile private var curProgression = 0.0
    /** 每次 START/STOP/销毁时递增，用于判断排队中的重启是否已被取代 */
    @Volatile private var startStopGen = 0

    /**
     * Uses IMPORTANCE_LOW so the ongoing reading notification appears without sound.
     */
    override fun onCreate() {
        super.onCreate()
        val ch = NotificationChannel(CHANNEL_ID, "朗读", NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java).createNotificationChannel(ch)
    }

    /**
     * Each action returns START_STICKY. START and STOP bump startStopGen so any restart still
     * queued in restartIfReading sees it has been superseded.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // The old loop is told to stop and its audio is torn down before the new
                // preferences are read. The old thread is joined later, off the main thread.
                startStopGen++
                stopRequested = true; teardownAudio(); sysTts?.stop()
                val href = intent.getStringExtra(EXTRA_HREF) ?: return START_STICKY
                val progression = intent.getDoubleExtra(EXTRA_PROGRESSION, 0.0)
                rate = Prefs.ttsRate
                engine = Prefs.ttsEngine
                voice = Prefs.mimoVoice
                startForegroundInternal()
                val gen = startStopGen
                // 等上一轮朗读线程退出后再起新线程，避免两个朗读循环并发
                thread {
                    // The stop flag stays set until the old loop has seen it and exited. A START,
                    // STOP or onDestroy during the join supersedes this start.
                    try { worker?.join() } catch (_: Throwable) {}
                    if (startStopGen != gen) return@thread
                    stopRequested = false
                    val t = Thread { readLoop(href, progression) }.apply { name = "tts-reader" }
                    t.start(); worker = t
                }
            }
            // Persists the choice first, because restartIfReading reads engine and voice back from
            // Prefs rather than from the intent.
            ACTION_VOICE -> {
                Prefs.mimoVoice = intent.getStringExtra(EXTRA_VOICE) ?: Prefs.mimoVoice
                restartIfReading()
            }
            ACTION_ENGINE -> {
                Prefs.ttsEngine = intent.getStringExtra(EXTRA_ENGINE) ?: Prefs.ttsEngine
                restartIfReading()
            }
            // The rate is clamped before use, so 4.0 becomes 3.0. It takes effect on the current
            // AudioTrack at once, while the TextToSpeech call runs on a separate thread.
            ACTION_RATE -> {
                rate = intent.getFloatExtra(EXTRA_RATE, rate).coerceIn(0.5f, 3.0f)
                applySpeed()
                thread { sysTts?.setSpeechRate(rate) }
            }
            // Unlike START, this also drops the foreground notification and ends the service.
            ACTION_STOP -> {
                startStopGen++
                stopRequested = true
                teardownAudio()
                sysTts?.stop(); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf()
            }
        }
        return START_STICKY
    }

    /**
     * Returns early if no loop is running or no position has been recorded yet. Otherwise it
     * restarts from the last emitted progression in the same chapter.
     */
    private fun restartIfReading() {
        val t = worker
        if (t == null || stopRequested) return
        val href = curHref ?: return
        val prog = curProgression
        val gen = startStopGen
        stopRequested = true; teardownAudio(); sysTts?.stop()
        thread {
            try { worker?.join() } catch (_: Throwable) {}
            // Bails out if a START, STOP or onDestroy happened during the join, so a stale restart
            // cannot override a newer request.
            if (startStopGen != gen) return@thread
            engine = Prefs.ttsEngine; voice = Prefs.mimoVoice
            stopRequested = false
            startForegroundInternal()
            val nt = Thread { readLoop(href, prog) }.apply { name = "tts-reader" }
            nt.start(); worker = nt
        }
    }

    /**
     * Runs on the "tts-reader" thread. err stays null on normal completion or on a stop, and is
     * otherwise the message carried by the final Stopped event.
     */
    private fun readLoop(startHref: String, startProg: Double) {
        var err: String? = null
        try {
            // With the "mimo" engine and a blank key, the loop exits before any audio is set up.
            // The finally block still runs.
            if (engine == Prefs.ENGINE_MIMO && Prefs.mimoKey.isBlank()) { toast("请先在「我的」页面配置 MiMo Key"); err = "未配置 MiMo Key"; return }
            // A plain chapter takes precedence over the publication. When it is present only that
            // chapter is read, and reading does not continue into other chapters.
            val plain = TtsSession.plainChapter
            if (plain != null) readPlain(plain, startProg)
            else {
                if (TtsSession.publication == null) { err = "书籍不可用"; return }
                err = readBook(startHref, startProg)
            }
        } catch (_: InterruptedException) {
            // 正常停止
        } catch (t: Throwable) {
            if (!stopRequested) {
                toast("朗读失败：" + (t.message ?: t.javaClass.simpleName))
                err = t.message
            }
        } finally {
            // Reached on every exit path, so the AudioTrack and any open request never outlive the
            // loop.
            teardownAudio()
            // 非 stop 触发的退出（读完/失败），确保前台态释放、服务自停
            if (!stopRequested) { stopRequested = true; stopForeground(STOP_FOREGROUND_REMOVE); stopSelf() }
            worker = null
            // Emitted for every exit, including user stops, after worker has been cleared.
            TtsEvents.emit(TtsEvents.Event.Stopped(err))
        }
    }

    /**
     * Resumes at the paragraph holding startProg, then reads the rest of this chapter in order,
     * checking for a stop before each paragraph.
     */
    private fun readPlain(ch: BookText.Chapter, startProg: Double) {
        // paragraphAt maps a 0–1 progression to a paragraph index, and paragraphSpan gives that
        // paragraph's share of the chapter's progression range.
        val startIdx = BookText.paragraphAt(ch, startProg)
        for (pi in startIdx until ch.paragraphs.size) {
            if (stopRequested) break
            val para = ch.paragraphs[pi]
            val units = sentenceUnitsOf(para, BookText.paragraphSpan(ch, pi))
            curHref = ch.href
            if (units.isNotEmpty()) speakUnits(ch.href, pi, units)
        }
    }

    /**
     * Walks the reading order one chapter at a time. Within a chapter, pi advances by one each
     * pass, and running past the last paragraph moves to the next chapter. The method returns null
     * once the reading order is exhausted.
     */
    private fun readBook(startHref: String, startProg: Double): String? {
        val pub = TtsSession.publication ?: return "书籍不可用"
        var idx = BookText.chapterIndex(pub, startHref)
        var prog = startProg
        // An href that is not in the reading order restarts from the first chapter at its
        // beginning.
        if (idx < 0) { idx = 0; prog = 0.0 }
        // 逐章按需读取正文，不一次性把全书读进内存
        var ch: BookText.Chapter? = null
        var pi = 0
        while (!stopRequested) {
            if (ch == null) {
                val href = pub.readingOrder.getOrNull(idx)?.href ?: return null
                ch = runBlocking { BookText.readBook(pub, href) }
                // A chapter that yields no text is skipped. prog is reset so the next chapter
                // starts at its top.
                if (ch == null) { idx++; prog = 0.0; continue }
                // The start progression is only meaningful for the first chapter loaded. A value
                // of 0 means begin at paragraph 0.
                pi = if (prog > 0.0) BookText.paragraphAt(ch!!, prog) else 0
                prog = 0.0 // 仅首个起读章节应用，之后从头
            }
            val c = ch!!
            // After the last paragraph, ch is set to null so the next pass loads chapter idx + 1.
            if (pi >= c.paragraphs.size) { idx++; ch = null; continue }
            val para = c.paragraphs[pi]
            val units = sentenceUnitsOf(para, BookText.paragraphSpan(c, pi))
            curHref = c.href
            if (units.isNotEmpty()) speakUnits(c.href, pi, units)
            pi++
        }
        return null
    }

    // ---- 按标点拆句：返回（原段偏移, 句子），丢弃空白句 ----
    private fun splitSentences(text: String): List<Pair<Int, String>> {
        // A sentence ends at and includes one of these marks, and a newline counts as a mark. For
        // example, "Hi! Ok" yields (0, "Hi!") and (3, " Ok").
        val marks = setOf('。', '！', '？', '!', '?', '；', ';', '：', '\n')
        val out = ArrayList<Pair<Int, String>>()
        var start = 0
        for (i in text.indices) {
            if (text[i] in marks) {
                val end = i + 1
                if (end > start) out.add(start to text.substring(start, end))
                start = end
            }
        }
        // Any trailing text without a closing mark becomes the last sentence.
        if (start < text.length) out.add(start to text.substring(start))
        // Blank pieces are dropped after splitting, so the offsets of the remaining sentences
        // still point into the original text.
        return out.filter { it.second.isNotBlank() }
    }

    /**
     * prog is the book progression at the sentence start, and off is its character offset within
     * the paragraph.
     */
    private data class SpeakUnit(val text: String, val prog: Double, val off: Int)

    /**
     * Progression is interpolated linearly by character offset. With startProgress 0.2, span 0.1
     * and 100 characters, a sentence at offset 50 gets 0.2 + 50/100 × 0.1 = 0.25, and the result
     * is clamped to 0..1.
     */
    private fun sentenceUnitsOf(para: BookText.Paragraph, span: Double): List<SpeakUnit> {
        if (para.text.isBlank()) return emptyList()
        val total = para.text.length.toDouble()
        val out = ArrayList<SpeakUnit>()
        for ((off, s0) in splitSentences(para.text)) {
            var o = off
            var sent = s0
            // 超长句硬切，保证每段单次合成不超上限
            while (sent.length > SENT_MAX) {
                // A 700-character sentence at offset o becomes units of 300, 300 and 100
                // characters at offsets o, o+300 and o+600.
                out.add(SpeakUnit(sent.substring(0, SENT_MAX),
                    (para.startProgress + o / total * span).coerceIn(0.0, 1.0), o))
                o += SENT_MAX
                sent = sent.substring(SENT_MAX)
            }
            if (sent.isNotBlank()) {
                out.add(SpeakUnit(sent, (para.startProgress + o / total * span).coerceIn(0.0, 1.0), o))
            }
        }
        /**
         * Fallback for a non-blank paragraph whose pieces all came out blank: the whole text
         * becomes one unit at the paragraph's start.
         */
        if (out.isEmpty()) out.add(SpeakUnit(para.text, para.startProgress, 0))
        return out
    }

    /** 按当前引擎朗读一段的句子单元，每句发出句级高亮（off 为原段偏移）。 **/
    private fun speakUnits(href: String, paraIdx: Int, units: List<SpeakUnit>) {
        // Every engine value other than "mimo", including "multitts", goes through the
        // TextToSpeech path.
        if (units.isEmpty()) return
        if (engine == Prefs.ENGINE_MIMO) speakMimoUnits(href, paraIdx, units) else speakSystemUnits(href, paraIdx, units)
    }

    // ====================== AudioTrack ======================
    private fun ensureTrack(): AudioTrack {
        // An existing track is reused across paragraphs and resumed with play, which keeps
        // framesWritten and the head counters continuous.
        track?.let { try { it.play() } catch (_: Throwable) {}; return it }
        // 16-bit mono at SAMPLE_RATE is 48000 bytes per second, so the buffer is at least 192000
        // bytes, about 4 seconds.
        val min = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // 大缓冲（约 4 秒音频）
        val buf = maxOf(min, BYTES_PER_SEC * 4)
        val attrs = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
        val fmt = AudioFormat.Builder().setSampleRate(SAMPLE_RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()
        val t = AudioTrack.Builder().setAudioAttributes(attrs).setAudioFormat(fmt)
            .setBufferSizeInBytes(buf).setTransferMode(AudioTrack.MODE_STREAM).build()
        // The rate is applied before playback starts so the first samples already play at the
        // chosen speed.
        applySpeedTo(t); t.play()
        // A fresh track starts its playback head at 0, so the frame counters are reset to match.
        framesWritten = 0
        headTotal = 0
        lastHeadRaw = 0
        track = t; return t
    }

    /** 64 位真实已播放帧数（用累计+归一化差分，规避 32 位 getPlaybackHeadPosition 回卷）。 */
    private fun playbackHead(): Long {
        // Returns the last known total if there is no track or the query fails, so pending events
        // stay queued instead of firing.
        val t = track ?: return headTotal
        val raw = try { t.playbackHeadPosition } catch (_: Throwable) { return headTotal }
        // The unsigned 32-bit difference absorbs wraparound. If lastHeadRaw is -10 (0xFFFFFFF6)
        // and raw is 5, the Int difference is 15, and masking keeps it at 15 as an unsigned gap.
        headTotal += ((raw - lastHeadRaw).toLong() and 0xFFFFFFFFL)
        lastHeadRaw = raw
        return headTotal
    }

    /** 把排队里已到播放时刻的高亮/进度事件按真实进度发出，并更新当前进度。 */
    private fun emitDueParas() {
        // Emits every event whose first frame has been reached, in queue order, and stops at the
        // first one still in the future.
        while (true) {
            val p = pendingParas.peek() ?: break
            if (playbackHead() >= p.startFrame) {
                pendingParas.poll()
                curProgression = p.event.progression
                TtsEvents.emit(p.event)
            } else break
        }
    }

    // ====================== MiMo SSE 流式合成（按句）======================
    private fun speakMimoUnits(href: String, paraIdx: Int, units: List<SpeakUnit>) {
        // Clears state from the previous paragraph so stale chunks or events are not played or
        // emitted with this paragraph's units.
        mimoChunks.clear()
        pendingParas.clear()
        mimoSynthError = null
        // 合成线程：按句 HTTP SSE，PCM 分块入队
        val synth = Thread {
            // The producer thread synthesizes sentences one at a time, in order, and tags each
            // chunk with its unit index so the consumer can tell where a new sentence begins.
            try {
                for ((i, u) in units.withIndex()) {
                    if (stopRequested) break
                    synthSentenceStreaming(u.text, i)
                }
            } catch (_: InterruptedException) {
            } catch (t: Throwable) {
                mimoSynthError = t
            } finally {
                // The sentinel is always queued, even on failure or interrupt, so a blocking take
                // on the consumer side is released.
                mimoChunks.offer(-1 to ByteArray(0)) // 哨兵：合成结束（offer 不因中断标志抛出）
            }
        }.apply { name = "tts-synth"; isDaemon = true }
        synth.start()
        try {
            var lastIdx = -1
            // The consumer loop writes PCM into the track and emits highlights as the playback
            // head advances.
            while (!stopRequested) {
                val chunk = mimoChunks.take()
                val idx = chunk.first
                val pcm = chunk.second
                // At the end of the stream, synthesis errors are raised first. Otherwise the loop
                // waits for every queued highlight to play, polling every 100 ms, so the next
                // paragraph is not fetched early.
                if (idx < 0) {
                    mimoSynthError?.let { throw RuntimeException("MiMo 合成失败：" + (it.message ?: "网络错误")) }
                    // 等所有高亮事件按真实播放进度发完（撑住，不提前读下一段）
                    while (pendingParas.isNotEmpty()) {
                        if (stopRequested) throw InterruptedException("stopped")
                        emitDueParas()
                        if (pendingParas.isNotEmpty()) Thread.sleep(100)
                    }
                    return
                }
                // Empty chunks carry no frames, so they queue no highlight event.
                if (pcm.isEmpty()) continue
                mimoSynthError?.let { throw RuntimeException("MiMo 合成失败：" + (it.message ?: "网络错误")) }
                // The first chunk of each sentence queues its highlight at the current
                // framesWritten. That is exactly the frame where this sentence's audio begins in
                // the track.
                if (idx != lastIdx) {
                    lastIdx = idx
                    val u = units[idx]
                    // 按本句首帧位置排队高亮事件，真实播放到该帧时再发出
                    pendingParas.add(PendingPara(framesWritten,
                        TtsEvents.Event.Paragraph(href, u.prog, paraIdx, u.off, u.text.length, u.text)))
                }
                // May block in 15 ms sleeps while the 4-second buffer is full. This throttles
                // consumption to real playback speed.
                writePcmBytes(ensureTrack(), pcm)
                emitDueParas()
            }
            // Leaving the loop is only possible through a stop, which is reported the same way as
            // an interrupt.
            throw InterruptedException("stopped")
        } finally {
            // Interrupts the producer on every exit, so it does not keep synthesizing after a stop
            // or error.
            synth.interrupt()
        }
    }

    /**
     * Written by the producer and read by the consumer. Because it is volatile, the error is
     * visible to the consumer by the time it takes the sentinel.
     */
    @Volatile private var mimoSynthError: Throwable? = null
    /**
     * Unbounded, so the producer never blocks on put. Each entry pairs a unit index with raw pcm16
     * bytes, and index -1 marks the end.
     */
    private val mimoChunks = LinkedBlockingQueue<Pair<Int, ByteArray>>()

    /** 单句 SSE 流式合成，PCM 分块放入 mimoChunks 队列，读到流结束为止。 */
    private fun synthSentenceStreaming(text: String, idx: Int) {
        // The request carries a fixed narration instruction as the user message and the sentence
        // as the assistant message. It asks for streamed pcm16 audio in the selected voice.
        val body = JSONObject()
            .put("model", MIMO_MODEL)
            .put("messages", JSONArray()
                .put(JSONObject().put("role", "user").put("content", "用自然、平稳、清晰的叙述语调朗读这段文字，语速适中。"))
                .put(JSONObject().put("role", "assistant").put("content", text)))
            .put("audio", JSONObject().put("format", "pcm16").put("voice", voice))
            .put("stream", true)
            .toString()
        // Uses a 15 s connect timeout and a 20 s read timeout. A stall longer than that between
        // SSE lines surfaces as an exception in the producer.
        val c = (URL(MIMO_URL).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; connectTimeout = 15000; readTimeout = 20000; doOutput = true
            setRequestProperty("Authorization", "Bearer " + Prefs.mimoKey)
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "text/event-stream") // SSE 流式回复
        }
        // Published before any I/O, so teardownAudio can abort this request while it is connecting
        // or reading.
        conn = c
        try {
            // Any status other than 200 fails the whole paragraph through mimoSynthError.
            c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = c.responseCode
            if (code != 200) throw RuntimeException("MiMo HTTP $code")
            val reader = c.inputStream.bufferedReader(Charsets.UTF_8)
            var any = false
            var line: String?
            while (!stopRequested) {
                // End of stream counts as success only if at least one audio chunk arrived.
                // Otherwise it is an error.
                line = reader.readLine() ?: if (any) return else throw RuntimeException("MiMo 返回空音频")
                // Only SSE "data:" lines carry payloads. Comments, event names and blank
                // separators are skipped.
                if (!line.startsWith("data:")) continue
                val json = line.substring(5).trim()
                // "[DONE]" is skipped instead of ending the loop, so the method returns only at
                // end of stream.
                if (json.isEmpty() || json == "[DONE]") continue
                // Lines that do not parse or carry no audio are ignored, not treated as errors.
                val pcm = parseAudioChunk(json) ?: continue
                if (pcm.isEmpty()) continue
                mimoChunks.put(idx to pcm)
                any = true
            }
            // Reached only when stopRequested becomes true mid-stream.
            throw InterruptedException("stopped")
        } finally {
            // Cleared before disconnecting, so a later teardownAudio does not touch this finished
            // connection.
            conn = null; c.disconnect()
        }
    }

    /** 解析一条 SSE data 里的 pcm16 分块 delta.audio.data。 */
    private fun parseAudioChunk(json: String): ByteArray? {
        // Follows choices[0].delta.audio.data and Base64-decodes it. A missing node, empty data or
        // bad JSON all return null.
        return try {
            val choices = JSONObject(json).optJSONArray("choices") ?: return null
            val delta = choices.optJSONObject(0)?.optJSONObject("delta") ?: return null
            val audio = delta.optJSONObject("audio") ?: return null
            val b64 = audio.optString("data") ?: return null
            if (b64.isEmpty()) null else Base64.decode(b64, Base64.DEFAULT)
        } catch (_: Throwable) { null }
    }

    /** 把一段 pcm16 字节全部写进 AudioTrack，并累计已写帧用于精确进度（带停止检查）。 */
    private fun writePcmBytes(t: AudioTrack, pcm: ByteArray) {
        var off = 0
        while (off < pcm.size) {
            if (stopRequested) throw InterruptedException("stopped")
            // Non-blocking writes let the stop flag be checked between partial writes, instead of
            // blocking inside write while the buffer is full.
            val n = t.write(pcm, off, pcm.size - off, AudioTrack.WRITE_NON_BLOCKING)
            // For example, 4800 bytes add 2400 frames, which is 0.1 s at 24000 Hz. When nothing is
            // written the buffer is full, so the loop sleeps briefly and retries.
            if (n > 0) { off += n; framesWritten += (n / 2) } // pcm16 单声道：2 字节 = 1 帧
            else Thread.sleep(15)
        }
    }

    // ====================== 系统 TextToSpeech 引擎 ======================
    /**
     * 在主线程依次尝试候选 TTS 引擎（选了 multitts 时优先它，其后是系统默认引擎，
     * 再是其他已安装的引擎），读书线程最多等待 6 秒。全部失败时提示用户；
     * 已失败过的不再重试。
     */
    private fun ensureSystemTts(): TextToSpeech? {
        // Reuses a ready engine.
        if (sysTts != null && sysReady && sysConfigured) return sysTts
        // An engine object that exists but has not reported success, for example one still
        // initializing after the 6-second wait, is not replaced. One that became ready after the
        // wait is configured below before it is used.
        if (sysTts != null && !sysReady) return null // 引擎早已失败，不反复重试
        val latch = CountDownLatch(if (sysTts != null) 0 else 1)
        // 在主线程创建 TextToSpeech
        if (sysTts == null) Handler(Looper.getMainLooper()).post {
            // A null entry asks TextToSpeech for the system default engine. When "multitts" is
            // chosen, its package is tried before the default.
            val candidates = ArrayList<String?>().apply {
                if (engine == Prefs.ENGINE_MULTITTS) add(MULTITTS_PKG)
                // Installed engines found through the TTS service intent are appended after the
                // defaults, skipping any already listed.
                add(null)
            }
            try {
                val intent = Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE)
                // GET_META_DATA is passed, but only each service's package name is used.
                val resolved = applicationContext.packageManager.queryIntentServices(intent, PackageManager.GET_META_DATA)
                for (ri in resolved) {
                    val pkg = ri.serviceInfo?.packageName
                    if (pkg != null && pkg !in candidates) candidates.add(pkg)
                }
            } catch (_: Throwable) {}
            Log.i("TtsService", "TTS 候选引擎 " + candidates.size + " 个: " + candidates.joinToString())
            tryNextEngine(candidates, latch, 0)
        }
        return try {
            // Waits on the reader thread while the main thread runs init callbacks. On timeout,
            // sysReady is still false and null is returned.
            latch.await(6, TimeUnit.SECONDS)
            // Configures the engine only once, when it becomes ready. Chinese is tried first, and
            // the device locale is used if Chinese data is missing or unsupported.
            if (!sysReady) null else sysTts?.apply {
                val langOk = setLanguage(Locale.CHINESE)
                // Other results, such as a country or variant match, are accepted as-is.
                if (langOk == TextToSpeech.LANG_MISSING_DATA || langOk == TextToSpeech.LANG_NOT_SUPPORTED) {
                    setLanguage(Locale.getDefault())
                }
                setSpeechRate(rate)
                setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(utteranceId: String?) {
                        // 按句发出精确高亮：utteranceId 形如 u_xxx:<sentenceIdx>
                        val i = utteranceId?.substringAfterLast(':')?.toIntOrNull() ?: return
                        sysUnitCallback?.invoke(i)
                    }
                    // Both done and error release the wait, so a failing final sentence does not
                    // stall reading until the 240 s limit.
                    override fun onDone(utteranceId: String?) { this@TtsService.onUtteranceEnd(utteranceId) }
                    @Deprecated("deprecated") override fun onError(utteranceId: String?) { this@TtsService.onUtteranceEnd(utteranceId) }
                })
                sysConfigured = true
            }
        } catch (_: Throwable) { null }
    }

    /** 按候选包名顺序尝试初始化，失败就换下一个；全部失败则提示用户。 */
    private fun tryNextEngine(candidates: List<String?>, latch: CountDownLatch, i: Int) {
        // Once every candidate has failed, the latch is released with sysReady false, so
        // ensureSystemTts returns null.
        if (i >= candidates.size) {
            sysReady = false
            Log.w("TtsService", "所有 " + candidates.size + " 个 TTS 引擎均初始化失败")
            // A list of size 1 means only the system default was tried. Otherwise the message
            // counts the entries beyond it.
            toast(if (candidates.size <= 1)
                "手机里没有可用的语音引擎（可在系统设置安装/启用，或改用 MiMo云端朗读）"
            else "语音引擎均初始化失败（找到 " + (candidates.size - 1) + " 个第三方引擎）")
            latch.countDown(); return
        }
        try {
            // Each attempt runs in the previous engine's init callback. This chains the candidates
            // one after another, all on the main thread.
            sysTts = TextToSpeech(applicationContext, { status ->
                if (status == TextToSpeech.SUCCESS) {
                    sysReady = true
                    Log.i("TtsService", "TTS 引擎就绪: " + (candidates[i] ?: "系统默认"))
                    latch.countDown()
                } else {
                    Log.w("TtsService", "TTS 引擎初始化失败: " + (candidates[i] ?: "系统默认"))
                    // A failed engine is shut down before the next one is created, so only one
                    // instance is held at a time.
                    try { sysTts?.shutdown() } catch (_: Throwable) {}
                    sysTts = null
                    tryNextEngine(candidates, latch, i + 1)
                }
            }, candidates[i])
        } catch (t: Throwable) {
            Log.w("TtsService", "TTS 引擎创建异常: " + candidates[i], t)
            sysTts = null
            tryNextEngine(candidates, latch, i + 1)
        }
    }

    /** TTS 回调：仅当是我们正在等的最后一句时释放等待。 */
    private fun onUtteranceEnd(id: String?) {
        // Intermediate sentence ids never match, so the latch opens only when the final unit ends.
        if (id != null && id == sysLastUtterance) sysLastLatch?.countDown()
    }

    /** 逐句交给系统引擎朗读（首句 QUEUE_FLUSH，其余 QUEUE_ADD），每句开始时发出句级高亮；
     *  等最后一句结束（最长 240 秒）或停止后才返回，期间不读下一段。 */
    private fun speakSystemUnits(href: String, paraIdx: Int, units: List<SpeakUnit>) {
        // If no engine is available, the loop fails with a "not available" message through
        // readLoop's error toast.
        val tts = ensureSystemTts() ?: throw RuntimeException("语音引擎不可用")
        val latch = CountDownLatch(1)
        // The nanoTime prefix makes ids unique per paragraph, so callbacks from an earlier
        // paragraph cannot match this paragraph's last id.
        val uid = "u_" + System.nanoTime()
        // The id of the last unit. With 3 units it is uid:2.
        sysLastUtterance = uid + ":" + (units.size - 1)
        sysLastLatch = latch
        // 句开始时发精确句级高亮（utteranceId 的 :idx 定位句，off 指原段位置）
        val cb: (Int) -> Unit = { i ->
            if (i in units.indices) {
                val u = units[i]
                curProgression = u.prog
                TtsEvents.emit(TtsEvents.Event.Paragraph(href, u.prog, paraIdx, u.off, u.text.length, u.text))
            }
        }
        sysUnitCallback = cb
        tts.setSpeechRate(rate)
        // Drops anything still queued from a previous paragraph before new sentences are added.
        tts.stop() // 清掉上一段残留的队列
        // The first sentence flushes the queue and the rest are appended, so the engine speaks
        // them in order without gaps.
        units.forEachIndexed { i, u ->
            val mode = if (i == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
            tts.speak(u.text, mode, null, "$uid:$i")
        }
        // An upper bound on how long one paragraph may take, so a lost callback cannot hang the
        // reader forever.
        val deadline = System.currentTimeMillis() + 240_000
        try {
            // Polls every 200 ms so a stop is noticed quickly even though the latch only opens at
            // the end.
            while (!latch.await(200, TimeUnit.MILLISECONDS) && !stopRequested && System.currentTimeMillis() < deadline) {}
        } catch (_: Throwable) {}
        sysUnitCallback = null
        sysLastLatch = null
        // A stop during playback ends readLoop through its normal-stop path, not as a failure.
        if (stopRequested) throw InterruptedException("stopped")
    }

    /** 给 AudioTrack 设倍速。 */
    private fun applySpeed() {
        // Changes the speed of the live track. Failures, such as devices rejecting the value, are
        // ignored.
        try { track?.let { it.playbackParams = it.playbackParams.setSpeed(rate) } } catch (_: Throwable) {}
    }
    private fun applySpeedTo(t: AudioTrack) {
        try { t.playbackParams = t.playbackParams.setSpeed(rate) } catch (_: Throwable) {}
    }

    private fun teardownAudio() {
        // Disconnecting first makes a producer blocked in network I/O fail quickly. Its error is
        // then ignored because stopRequested is set.
        try { conn?.disconnect() } catch (_: Throwable) {}
        conn = null
        // Pause and flush drop buffered audio so playback stops at once, instead of draining up to
        // 4 seconds.
        try { track?.pause(); track?.flush(); track?.release() } catch (_: Throwable) {}
        track = null
        // Pending events referred to frames of the released track, so they are discarded with it.
        framesWritten = 0
        pendingParas.clear()
    }

    private fun toast(msg: String) {
        // Posted to the main looper because callers run on worker threads.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(applicationContext, msg, Toast.LENGTH_LONG).show()
        }
    }

    private fun startForegroundInternal() {
        // The Stop button sends ACTION_STOP back to this service. FLAG_IMMUTABLE is used for both
        // PendingIntents.
        val stopPi = PendingIntent.getService(this, 0,
            Intent(this, TtsService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE)
        val openPi = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        // setOngoing keeps the notification from being swiped away while reading.
        val noti: Notification = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("正在朗读")
            .setContentText("点按返回应用")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentIntent(openPi) // 点通知正文 → 打开应用
            .addAction(Notification.Action.Builder(null, "停止", stopPi).build())
            .setOngoing(true).build()
        // 带前台服务类型的 startForeground 仅 Android 10+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            // The media-playback type matches the audio this service produces on API 29 and above.
            startForeground(NOTI_ID, noti, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        else startForeground(NOTI_ID, noti)
    }

    override fun onDestroy() {
        // Invalidates any queued restart, then frees both audio paths and the TextToSpeech engine.
        startStopGen++
        stopRequested = true; teardownAudio(); sysTts?.stop(); sysTts?.shutdown(); sysTts = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The action and extra strings form the intent contract that other components use to control
     * reading.
     */
    companion object {
        const val ACTION_START = "com.torvofen.ebook.TTS_START"
        const val ACTION_STOP = "com.torvofen.ebook.TTS_STOP"
        const val ACTION_VOICE = "com.torvofen.ebook.TTS_VOICE"
        const val ACTION_ENGINE = "com.torvofen.ebook.TTS_ENGINE"
        const val ACTION_RATE = "com.torvofen.ebook.TTS_RATE"
        const val EXTRA_HREF = "href"
        const val EXTRA_PROGRESSION = "progression"
        const val EXTRA_VOICE = "voice"
        const val EXTRA_ENGINE = "engine"
        const val EXTRA_RATE = "rate"
        private const val CHANNEL_ID = "tts_reading"
        private const val NOTI_ID = 43
        /**
         * The AudioTrack is configured at this rate for 16-bit mono. This must match the pcm16
         * stream returned by the endpoint.
         */
        private const val SAMPLE_RATE = 24000
        /**
         * Two bytes per mono 16-bit frame.
         */
        private const val BYTES_PER_SEC = SAMPLE_RATE * 2
        private const val MIMO_MODEL = "mimo-v2.5-tts"
        /**
         * Keeps each synthesis request and each TextToSpeech utterance to at most 300 characters.
         */
        private const val SENT_MAX = 300 // 句子过长时的硬切上限
        private val MIMO_URL = System.getProperty("ebook.mimo", "https://api.xiaomimimo.com/v1/chat/completions")
        private const val MULTITTS_PKG = "org.nobody.multitts" // 第三方多语音引擎

        /** 启动朗读：进度 0 表示从章节开头读。 */
        fun start(ctx: Context, href: String, progression: Double) {
            // Uses startForegroundService, which the ACTION_START branch satisfies by calling
            // startForegroundInternal.
            ctx.startForegroundService(Intent(ctx, TtsService::class.java)
                .setAction(ACTION_START).putExtra(EXTRA_HREF, href).putExtra(EXTRA_PROGRESSION, progression))
        }
        /**
         * Sent with a plain startService, since the service is expected to be running already when
         * stopping.
         */
        fun stop(ctx: Context) {
            ctx.startService(Intent(ctx, TtsService::class.java).setAction(ACTION_STOP))
        }
    }
}
