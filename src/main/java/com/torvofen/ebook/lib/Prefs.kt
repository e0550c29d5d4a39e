/*
 * Wraps a private SharedPreferences file with typed properties for the user name, reader and TTS
 * settings, plus per-book reading positions. init must run first because sp is lateinit. Writes
 * use apply, so they are saved asynchronously.
 */
package com.torvofen.ebook.lib

import android.content.Context
import android.content.SharedPreferences

/** 轻量设置存储。 */
object Prefs {
    private lateinit var sp: SharedPreferences

    fun init(ctx: Context) {
        // Calling init again binds the same file named "prefs".
        sp = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE)
    }

    var username: String?
        get() = sp.getString("username", null)
        set(v) = sp.edit().putString("username", v).apply()

    /** 阅读字号，默认 1.1。 */
    var readerFontSize: Double
        get() = sp.getFloat("reader_font_size", 1.1f).toDouble()
        set(v) = sp.edit().putFloat("reader_font_size", v.toFloat()).apply()

    /** 阅读主题，默认 light。 */
    var readerTheme: String
        get() = sp.getString("reader_theme", "light") ?: "light"
        set(v) = sp.edit().putString("reader_theme", v).apply()

    /** 听书引擎：MiMo（默认）/ 系统 / MultiTTS。 */
    const val ENGINE_SYSTEM = "system"
    const val ENGINE_MIMO = "mimo"
    const val ENGINE_MULTITTS = "multitts"

    /**
     * Falls back to ENGINE_MIMO when the key is unset; any other stored string is returned as is.
     */
    var ttsEngine: String
        get() = sp.getString("tts_engine", ENGINE_MIMO) ?: ENGINE_MIMO
        set(v) = sp.edit().putString("tts_engine", v).apply()

    /** 听书：MiMo API Key，保存前去掉首尾空白。 */
    var mimoKey: String
        get() = sp.getString("mimo_key", "") ?: ""
        set(v) = sp.edit().putString("mimo_key", v.trim()).apply()

    /** 听书：MiMo 音色。 */
    var mimoVoice: String
        get() = sp.getString("mimo_voice", "冰糖") ?: "冰糖"
        set(v) = sp.edit().putString("mimo_voice", v).apply()

    /** TTS 语速，保存时限制在 0.5–3.0。 */
    var ttsRate: Float
        get() = sp.getFloat("tts_rate", 1.0f)
        set(v) = sp.edit().putFloat("tts_rate", v.coerceIn(0.5f, 3.0f)).apply()

    /** 本地书的阅读位置，按书 id 与格式分别保存。 */
    fun localLocation(bookId: Int, fmt: String): String? =
        sp.getString("loc_${bookId}_${fmt}", null)

    /**
     * Keys join id and format, so book 12 as epub uses loc_12_epub and each format keeps its own
     * position.
     */
    fun saveLocalLocation(bookId: Int, fmt: String, loc: String) {
        sp.edit().putString("loc_${bookId}_${fmt}", loc).apply()
    }
}
