package com.torvofen.ebook.tts

import android.os.Handler
import android.os.Looper

/**
 * Lightweight event sink for text-to-speech playback. A [Event.Paragraph] is emitted for every
 * speaking paragraph and a [Event.Stopped] when playback ends; listeners are invoked on the main
 * thread.
 */
object TtsEvents {
  sealed class Event {
    data class Paragraph(
      val href: String, val progression: Double, val paraIdx: Int, val off: Int, val len: Int, val text: String,
    ) : Event()
    data class Stopped(val reason: String?) : Event()
  }

  @Volatile
  var listener: ((Event) -> Unit)? = null

  private val main = Handler(Looper.getMainLooper())

  fun emit(e: Event) {
    // The listener is read when the post runs, so events still queued at clear() are dropped.
    main.post { listener?.invoke(e) }
  }

  @JvmName("listen")
  fun setListener(l: (Event) -> Unit) {
    listener = l
  }

  fun clear() {
    listener = null
  }
}
