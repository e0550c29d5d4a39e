package com.torvofen.ebook.tts

import androidx.core.text.HtmlCompat
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Url

/**
 * Reads a publication chapter's HTML and converts it into plain-text paragraphs for
 * text-to-speech. Each paragraph carries the [startProgress] (0..1 within the chapter, weighted by
 * character length) at which it begins, so a progression can be mapped back to a paragraph.
 */
object BookText {
  data class Paragraph(val text: String, val startProgress: Double)

  data class Chapter(val href: String, val paragraphs: List<Paragraph>)

  private val BLOCK_END = Regex("(?i)</(p|h[1-6]|li|div|tr|section|article|blockquote)>|<br\\s*/?>|</ul>|</ol>")
  private val SCRIPT_STYLE = Regex("(?is)<(script|style)[^>]*>.*?</\\1>")
  private val HEAD = Regex("(?is)<head[^>]*>.*?</head>")
  private val TAG = Regex("(?s)<[^>]+>")

  fun norm(s: String): String {
    /**
     * Drops fragment and query, lowercases and strips leading "./" and "/", so
     * "./Text/Ch1.xhtml#p3" matches "text/ch1.xhtml".
     */
    var r = s.substringBefore('#').substringBefore('?').lowercase()
    while (r.startsWith("./")) r = r.removePrefix("./")
    while (r.startsWith("/")) r = r.removePrefix("/")
    return r
  }

  fun spine(publication: Publication): List<String> = publication.readingOrder.map { it.href.toString() }

  fun chapterIndex(publication: Publication, href: String): Int {
    val h = norm(href)
    // Returns -1 when no reading-order item matches.
    return publication.readingOrder.indexOfFirst { norm(it.href.toString()) == h }
  }

  /** Load a chapter and split it into paragraphs. Returns null on any failure. */
  suspend fun load(publication: Publication, link: Link): Chapter? {
    val resource = publication.get(link) ?: return null
    try {
      val bytes = resource.read().getOrNull() ?: return null
      val html = bytes.toString(Charsets.UTF_8)
      val texts = parse(html)
      if (texts.isEmpty()) return null
      // Each paragraph counts one extra character for its break, so "ab" and "cde" give a total of
      // 7 and starts of 0 and 3/7.
      val total = texts.sumOf { it.length + 1 }
      var acc = 0
      return Chapter(link.href.toString(), texts.map { p ->
        val paragraph = Paragraph(p, acc.toDouble() / total)
        acc += p.length + 1
        paragraph
      })
    } catch (_: Throwable) {
      return null
    } finally {
      try { resource.close() } catch (_: Throwable) {}
    }
  }

  /** Loads the chapter at [href] of the reading order; null when it is not there or has no text. */
  suspend fun readBook(publication: Publication, href: Url): Chapter? =
    publication.readingOrder.firstOrNull { norm(it.href.toString()) == norm(href.toString()) }?.let { load(publication, it) }

  /** Share of the chapter's progression that paragraph [i] covers (up to the next start, or to 1). */
  fun paragraphSpan(chapter: Chapter, i: Int): Double =
    (chapter.paragraphs.getOrNull(i + 1)?.startProgress ?: 1.0) - chapter.paragraphs[i].startProgress

  /** Index of the paragraph that contains [progression] (largest startProgress <= progression). */
  fun paragraphAt(chapter: Chapter, progression: Double): Int {
    var idx = 0
    for (i in chapter.paragraphs.indices) {
      // The 0.005 slack lets a position just before a start select that paragraph. The break
      // relies on starts ascending. Returns 0 for an empty list.
      if (chapter.paragraphs[i].startProgress <= progression + 0.005) idx = i else break
    }
    return idx
  }

  private fun parse(html: String): List<String> {
    // Head, script and style are removed first so their text never becomes a paragraph.
    val cleaned = HEAD.replace(SCRIPT_STYLE.replace(html, " "), " ")
    return BLOCK_END.replace(cleaned, "\n").split('\n').mapNotNull { block ->
      val text = HtmlCompat.fromHtml(TAG.replace(block, " "), HtmlCompat.FROM_HTML_MODE_LEGACY)
        .toString().trim().replace("\\s+".toRegex(), " ")
      if (text.length >= 2) text else null
    }
  }
}
