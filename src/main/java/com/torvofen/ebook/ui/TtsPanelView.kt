/*
 * Wires the read-aloud panel's child views once inflation finishes. Engine, voice and rate taps
 * change Prefs, redraw the labels through refreshPrefs, then pass the new value to the Listener.
 * The start/stop tap goes straight to the Listener. Views are looked up by ID on each access, so
 * the panel works with whatever children the enclosing layout placed inside it. The host calls
 * sync to show reading state and theme to recolour.
 */
package com.torvofen.ebook.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.torvofen.ebook.R
import com.torvofen.ebook.lib.Prefs

/** 阅读器底部的朗读面板：开始/停止、引擎、音色、语速。子视图写在阅读器布局里。 */
class TtsPanelView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : LinearLayout(ctx, attrs) {

    interface Listener {
        fun onToggle()
        fun onEngine(engine: String)
        fun onVoice(voice: String)
        fun onRate(rate: Float)
    }

    /**
     * Null until setListener runs; taps before that still update Prefs and labels but notify
     * nobody.
     */
    private var listener: Listener? = null
    private val stopBtn get() = findViewById<TextView>(R.id.ttsStopBtn)
    private val engineBtn get() = findViewById<TextView>(R.id.ttsEngineBtn)
    private val voiceBtn get() = findViewById<TextView>(R.id.ttsVoiceBtn)
    private val rateText get() = findViewById<TextView>(R.id.ttsRateText)

    override fun onFinishInflate() {
        super.onFinishInflate()
        stopBtn.setOnClickListener { listener?.onToggle() }
        engineBtn.setOnClickListener {
            // An engine not in ENGINES gives index -1, so (-1 + 1) % 3 picks the first entry;
            // otherwise taps cycle in ENGINES order and wrap to the start.
            val i = ENGINES.indexOf(Prefs.ttsEngine)
            Prefs.ttsEngine = ENGINES[(i + 1) % ENGINES.size]
            refreshPrefs(); listener?.onEngine(Prefs.ttsEngine)
        }
        voiceBtn.setOnClickListener {
            // Voices cycle the same way; a stored voice not in VOICES restarts at the first one.
            val i = VOICES.indexOf(Prefs.mimoVoice)
            Prefs.mimoVoice = VOICES[(i + 1) % VOICES.size]
            refreshPrefs(); listener?.onVoice(Prefs.mimoVoice)
        }
        findViewById<TextView>(R.id.ttsRateMinus).setOnClickListener { changeRate(-0.1f) }
        findViewById<TextView>(R.id.ttsRatePlus).setOnClickListener { changeRate(0.1f) }
    }

    /**
     * Rounding to one decimal stops float drift from building up: 1.0 + 0.1 is about 1.1000001,
     * times 10 rounds to 11, and is stored as 1.1. The listener gets the value read back from
     * Prefs after storing.
     */
    private fun changeRate(delta: Float) {
        // Prefs clamps the stored rate to 0.5–3.0.
        Prefs.ttsRate = Math.round((Prefs.ttsRate + delta) * 10) / 10f
        refreshPrefs(); listener?.onRate(Prefs.ttsRate)
    }

    fun setListener(l: Listener) { listener = l }

    fun refreshPrefs() {
        // Any engine value other than the two named constants falls through to the last label.
        engineBtn.text = when (Prefs.ttsEngine) {
            Prefs.ENGINE_SYSTEM -> "系统朗读"; Prefs.ENGINE_MULTITTS -> "MultiTTS"; else -> "MiMo"
        }
        voiceBtn.text = Prefs.mimoVoice
        // Voice choice applies only to ENGINE_MIMO, so the button is disabled for the other
        // engines.
        voiceBtn.isEnabled = Prefs.ttsEngine == Prefs.ENGINE_MIMO
        rateText.text = String.format("%.1fx", Prefs.ttsRate)
    }

    fun sync(reading: Boolean, para: Int) {
        // para is shown exactly as passed in, with no offset added.
        stopBtn.text = if (reading) "停止（第 ${para} 句）" else "开始朗读"
    }

    fun theme(bar: Int, accent: Int) {
        setBackgroundColor(bar)
        // The bar colour goes to the panel's own background; accent recolours all six text views.
        for (v in listOf(stopBtn, engineBtn, voiceBtn, rateText, findViewById(R.id.ttsRateMinus), findViewById<TextView>(R.id.ttsRatePlus))) v.setTextColor(accent)
    }

    companion object {
        /**
         * This order fixes the tap cycle: ENGINE_MIMO, then ENGINE_SYSTEM, then ENGINE_MULTITTS,
         * then back to the first.
         */
        private val ENGINES = listOf(Prefs.ENGINE_MIMO, Prefs.ENGINE_SYSTEM, Prefs.ENGINE_MULTITTS)
        private val VOICES = listOf("冰糖", "茉莉", "苏打", "白桦")
    }
}
