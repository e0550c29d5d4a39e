package com.torvofen.ebook.tts

import org.readium.r2.shared.publication.Publication

/** Process-wide holder for the publication and chapter being read aloud. */
object TtsSession {
  var publication: Publication? = null
  /**
   * Only this field is volatile, for reads from other threads.
   */
  @Volatile var plainChapter: BookText.Chapter? = null
  var bookId: Int = 0
}
