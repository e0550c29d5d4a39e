/*
 * Hosts a Readium EPUB navigator as a child fragment and links it to the reader activity, local
 * preferences and the server. onCreate installs a fragment factory built from ReaderSession,
 * onCreateView adds the navigator synchronously, and onViewCreated collects its locator flow. Each
 * collected locator is cached, saved locally, shown as a percentage, sent to the server at most
 * every five seconds, and starts a font-size cleanup when the chapter href changes. Public methods
 * let the activity jump to positions, show the table of contents, change font and theme, and drive
 * the TTS sentence highlight and page following through injected JavaScript. Most of them need the
 * view and the navigator to exist.
 */
package com.torvofen.ebook.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.torvofen.ebook.api.Api
import com.torvofen.ebook.lib.Prefs
import com.torvofen.ebook.tts.BookText

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject
import org.json.JSONTokener
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.epub.EpubPreferences
import org.readium.r2.navigator.input.DragEvent
import org.readium.r2.navigator.input.InputListener
import org.readium.r2.navigator.input.KeyEvent
import org.readium.r2.navigator.input.TapEvent
import org.readium.r2.navigator.preferences.Theme
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.AbsoluteUrl
import org.readium.r2.shared.util.mediatype.MediaType

class EpubReaderFragment : Fragment(), EpubNavigatorFragment.Listener {

    private var containerId = 0
    private val navTag = "epub_nav"
    private val containerKey = "epub_nav_container"
    /**
     * The navigator is looked up by tag on every access, and the non-null cast throws if it is
     * absent. It is only usable after onCreateView's commitNow and before the child fragment is
     * removed.
     */
    private val navigator: EpubNavigatorFragment
        get() = childFragmentManager.findFragmentByTag(navTag) as EpubNavigatorFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        // The factory must be set before super.onCreate, because the child fragment manager may
        // recreate a saved navigator during super.onCreate and needs the factory to build it.
        // ReaderSession.factory must already be set, or the !! throws.
        childFragmentManager.fragmentFactory = ReaderSession.factory!!.createFragmentFactory(
            initialLocator = ReaderSession.initialLocator,
            initialPreferences = currentPrefs(),
            listener = this
        )
        super.onCreate(savedInstanceState)
        // A restored navigator still targets the container id it was added to.
        containerId = savedInstanceState?.getInt(containerKey) ?: containerId
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(containerKey, containerId)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val frame = FrameLayout(requireContext())
        // A generated id gives the child transaction a container to target inside this code-built
        // frame. It is kept for the fragment's life and across saved state, so a restored or
        // retained navigator finds its container again.
        if (containerId == 0) containerId = View.generateViewId()
        frame.id = containerId
        // commitNow adds the navigator synchronously, so the navigator getter works as soon as
        // onViewCreated runs. A navigator that the child fragment manager still holds is reused.
        if (childFragmentManager.findFragmentByTag(navTag) == null) childFragmentManager.beginTransaction()
            .add(containerId, EpubNavigatorFragment::class.java, null, navTag)
            .commitNow()
        return frame
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        navigator.addInputListener(inputListener)
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection is cancelled when the view drops below STARTED and restarted when it
            // returns.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                navigator.currentLocator.collect { onLocator(it) }
            }
        }
    }

    override fun onDestroyView() {
        // The navigator fragment may already have been removed by the time the view is destroyed.
        if (childFragmentManager.findFragmentByTag(navTag) != null) {
            navigator.removeInputListener(inputListener)
        }
        super.onDestroyView()
    }

    private val inputListener = object : InputListener {
        override fun onTap(event: TapEvent): Boolean {
            // Uses the screen width, not the view width. For example, with 1080 px a tap below x
            // 360 goes back, one above 720 goes forward, and anything between toggles the bars.
            // Every branch returns true, so the navigator never handles taps itself.
            val width = resources.displayMetrics.widthPixels
            // Left/right thirds turn pages, the center toggles the bars.
            when {
                event.point.x < width / 3f -> { navigator.goBackward(animated = true); return true }
                event.point.x > width * 2f / 3f -> { navigator.goForward(animated = true); return true }
                else -> { (activity as? ReaderActivity)?.toggleBars(); return true }
            }
        }
        // Returning false leaves drags and keys to the navigator.
        override fun onDrag(event: DragEvent): Boolean = false
        override fun onKey(event: KeyEvent): Boolean = false
    }
    private var lastLocator: Locator? = null
    private var lastLocatorJson: String? = null

    /**
     * Runs for every locator the navigator emits. Font normalization comes first, so a new chapter
     * is patched before the position is stored.
     */
    private fun onLocator(loc: Locator) {
        lastLocator = loc
        normalizeFontSize(loc.href.toString())   // DOM-level: strip absolute font sizes from every new chapter
        val json = loc.toJSON().toString()
        lastLocatorJson = json
        Prefs.saveLocalLocation(ReaderSession.bookId, ReaderSession.fmt, json)
        // totalProgression spans the whole book. For example, 0.4567 is shown as "45%", because
        // toInt truncates.
        val progress = loc.locations.totalProgression
        if (progress != null) (activity as? ReaderActivity)?.setProgress("${(progress * 100).toInt()}%")
        // server sync, throttled
        val now = System.currentTimeMillis()
        // lastPostAt starts at 0, so the first locator after login is always sent. Later ones
        // within 5000 ms of the last post are dropped, and onPause sends the final position.
        if (Api.isLoggedIn() && now - lastPostAt > 5000) {
            lastPostAt = now
            // The upload is tied to the view lifecycle, and runCatching discards any failure.
            viewLifecycleOwner.lifecycleScope.launch {
                runCatching { Api.saveProgress(ReaderSession.bookId, ReaderSession.fmt, json) }
            }
        }
    }
    /**
     * Only onLocator reads and writes this throttle timestamp.
     */
    private var lastPostAt = 0L

    override fun onPause() {
        super.onPause()
        // Sends the latest position without the throttle. GlobalScope on the IO dispatcher lets
        // the request keep running after the view is torn down.
        lastLocatorJson?.let { json ->
            if (Api.isLoggedIn()) {
                GlobalScope.launch(Dispatchers.IO) {
                    runCatching { Api.saveProgress(ReaderSession.bookId, ReaderSession.fmt, json) }
                }
            }
        }
    }

    override fun onExternalLinkActivated(url: AbsoluteUrl) {
        try {
            // Any failure to open the link, such as no app handling the intent, is silently
            // ignored.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url.toString())))
        } catch (e: Throwable) {
        }
    }

    fun goTo(href: String, progression: Double) {
        // Does nothing until at least one locator has arrived.
        val cur = lastLocator ?: return
        // Hrefs are compared after BookText.norm. Within the same chapter, a jump of less than
        // 0.0015 is skipped: current 0.500 and target 0.501 differ by 0.001, so nothing happens.
        if (BookText.norm(cur.href.toString()) == BookText.norm(href)) {
            val curProgress = cur.locations.progression ?: 0.0
            if (kotlin.math.abs(curProgress - progression) < 0.0015) return
        }
        val publication = ReaderSession.publication ?: return
        // The href must match a reading-order entry, which also supplies the media type. When the
        // entry has none, XHTML is assumed.
        val link = publication.readingOrder.firstOrNull { BookText.norm(it.href.toString()) == BookText.norm(href) } ?: return
        val url = org.readium.r2.shared.util.Url(href) ?: return
        // The locator is built from the caller's href string, not the link's own href.
        val loc = Locator(href = url, mediaType = link.mediaType ?: MediaType("application/xhtml+xml")!!,
            locations = Locator.Locations(progression = progression))
        navigator.go(loc, animated = true)
    }

    /** Highlight the spoken sentence inside the rendered chapter while TTS plays. */
    fun highlightSentence(href: String, text: String) {
        // Blank text and hrefs outside the reading order clear nothing and apply nothing.
        if (text.isBlank()) return
        val publication = ReaderSession.publication ?: return
        val link = publication.readingOrder.firstOrNull {
            BookText.norm(it.href.toString()) == BookText.norm(href)
        } ?: return
        val url = org.readium.r2.shared.util.Url(href) ?: return
        val loc = Locator(
            href = url,
            mediaType = link.mediaType ?: MediaType("application/xhtml+xml")!!,
            text = Locator.Text(highlight = text)
        )
        // The tint is chosen from the stored theme when the call is made, with one value for dark
        // and another for every other theme.
        val color = if (Prefs.readerTheme == "dark") 0x80FFC107.toInt() else 0x80FFB300.toInt()
        // The fixed id and the "tts" group mean that each call replaces the previous sentence
        // highlight instead of adding another one.
        val dec = Decoration(
            id = "tts-sentence",
            locator = loc,
            style = Decoration.Style.Highlight(tint = color, isActive = false)
        )
        // The key always contains "|", so it never equals the empty string that
        // clearSentenceHighlight stores.
        val key = "$href|$text"
        ttsHighlightKey = key
        // Applied now and once more after a short delay; skipped once a newer sentence has taken over.
        val apply = {
            if (ttsHighlightKey == key) {
                // The key is checked again inside the coroutine, because another sentence or a
                // clear may have run between launch and execution.
                viewLifecycleOwner.lifecycleScope.launch {
                    if (ttsHighlightKey != key) return@launch
                    try {
                        navigator.applyDecorations(listOf(dec), group = ttsDecorationGroup)
                    } catch (e: Throwable) {
                    }
                }
            }
        }
        apply()
        viewLifecycleOwner.lifecycleScope.launch {
            delay(600)
            apply()
        }
    }

    fun clearSentenceHighlight() {
        // Resetting the key makes any pending delayed apply from highlightSentence skip, so a
        // cleared highlight is not restored.
        ttsHighlightKey = ""
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                navigator.applyDecorations(emptyList(), group = ttsDecorationGroup)
            } catch (e: Throwable) {
            }
        }
    }

    /**
     * Scroll to the page showing a sentence spoken by TTS, or jump to its chapter and
     * approximate progression when it cannot be located on screen.
     */
    fun followSentence(href: String, text: String, estProg: Double) {
        val cur = lastLocator
        // Falls back to goTo when no locator has arrived, the sentence is in another chapter, or
        // the text is blank.
        if (cur == null || BookText.norm(cur.href.toString()) != BookText.norm(href) || text.isBlank()) {
            goTo(href, estProg)
            return
        }
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // JSONObject.quote turns the sentence into a quoted JavaScript string literal,
                // which replaces %Q% in the script. A null result becomes "".
                val raw = navigator.evaluateJavascript(TTS_LOCATE_JS.replace("%Q%", JSONObject.quote(text))) ?: ""
                if (raw.isBlank() || raw == "null") { goTo(href, estProg); return@launch }
                // The script result arrives JSON-encoded; unwrap the returned string first.
                val json = JSONTokener(raw).nextValue()?.toString() ?: ""
                if (json.isBlank() || json == "null") { goTo(href, estProg); return@launch }
                // a is the match's absolute left offset, c the current horizontal scroll, w the
                // viewport width and max the largest scroll.
                val obj = JSONObject(json)
                val a = obj.getDouble("a")
                val c = obj.getDouble("c")
                val w = obj.getDouble("w")
                val max = obj.optDouble("max", 0.0)
                // A max of 0 means the document cannot scroll sideways, so a scroll offset cannot
                // place the sentence, and goTo is used instead.
                if (max <= 0.0) { goTo(href, estProg); return@launch }
                // Sentence is already on the visible page.
                if (a < c && c - a < 8.0) return@launch
                // This check tolerates a match starting a few pixels left of the scroll offset,
                // which covers rounding.
                if (a <= c + w - 1.0) return@launch
                // Snaps to the start of the page holding the match. With w 400, c 800 and a 1350:
                // 1350 is past 1199, the target is floor(3.375)*400 = 1200, which differs from 800
                // by 2 or more, so the page scrolls to 1200.
                val target = (kotlin.math.floor(a / w) * w).coerceIn(0.0, max)
                if (kotlin.math.abs(target - c) < 2.0) return@launch
                navigator.evaluateJavascript("window.scrollTo({left: " + target.toInt() + ", top: 0, behavior: 'smooth'})")
            } catch (e: Throwable) {
                // Any failure, including missing JSON keys, falls back to an estimated jump.
                goTo(href, estProg)
            }
        }
    }

    /** Current href and progression. */
    fun currentPosition(): Pair<String, Double>? {
        val l = lastLocator ?: return null
        // A missing in-chapter progression is reported as 0.0.
        return l.href.toString() to (l.locations.progression ?: 0.0)
    }

    fun showToc() {
        val publication = ReaderSession.publication ?: return
        val entries = mutableListOf<Pair<String, Link>>()
        // Flattens the table of contents depth-first, adding one ideographic space (U+3000) of
        // indent per nesting level. Entries without a title get a fixed fallback label.
        fun walk(links: List<Link>, depth: Int) {
            for (l in links) {
                entries.add("\u3000".repeat(depth) + (l.title ?: "未命名") to l)
                walk(l.children, depth + 1)
            }
        }
        walk(publication.tableOfContents, 0)
        // A book with no table-of-contents entries shows a toast instead of an empty dialog.
        if (entries.isEmpty()) { Toast.makeText(requireContext(), "本书没有目录", Toast.LENGTH_SHORT).show(); return }
        AlertDialog.Builder(requireContext())
            .setTitle("目录")
            .setItems(entries.map { it.first }.toTypedArray()) { _, which ->
                navigator.go(entries[which].second, animated = true)
            }.show()
    }

    // --- live font/theme changes ---
    fun changeFont(delta: Double) {
        // Font scale is clamped to 0.8–2.4. For example, 2.3 + 0.2 gives 2.4, and a further +0.2
        // stays 2.4, so nothing is saved or resubmitted.
        val v = (Prefs.readerFontSize + delta).coerceIn(0.8, 2.4)
        if (v == Prefs.readerFontSize) return
        Prefs.readerFontSize = v
        navigator.submitPreferences(currentPrefs())
    }
    fun cycleTheme() {
        // The theme cycles light → sepia → dark → light, and any unrecognised stored value
        // restarts at light.
        Prefs.readerTheme = when (Prefs.readerTheme) {
            "light" -> "sepia"; "sepia" -> "dark"; else -> "light"
        }
        navigator.submitPreferences(currentPrefs())
        (activity as? ReaderActivity)?.applyTheme(Prefs.readerTheme)
    }

    // --- internals ---
    private val ttsDecorationGroup = "tts"
    @Volatile
    private var ttsHighlightKey = ""
    /**
     * Holds the href of the last chapter normalized. Returning to a chapter after visiting another
     * one normalizes it again.
     */
    private var lastNormalizedHref = ""

    // Locates the first occurrence of the %Q% text at or after the current scroll position and
    // returns its absolute left offset, the scroll offset, viewport width and max scroll as JSON.
    private val TTS_LOCATE_JS = """(function(){
      try {
        var q = %Q%;
        var esc = q.replace(/[.*+?^${'$'}{}()|[\]\\]/g, '\\$&').replace(/\s+/g, '\\s+');
        var de = document.documentElement;
        var w = de.clientWidth;
        var c = de.scrollLeft;
        var max = Math.max(0, de.scrollWidth - w);
        var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null);
        var nodes = [], full = '', pos = 0, n;
        while ((n = walker.nextNode())) {
          var t = n.nodeValue;
          nodes.push([n, pos]);
          full += t; pos += t.length;
        }
        var re = new RegExp(esc, 'g'), m, best = null;
        while ((m = re.exec(full)) !== null) {
          var idx = m.index;
          for (var i = 0; i < nodes.length; i++) {
            if (nodes[i][1] <= idx && (i + 1 >= nodes.length || nodes[i + 1][1] > idx)) {
              var node = nodes[i][0], off = idx - nodes[i][1];
              var r = document.createRange();
              r.setStart(node, off);
              r.setEnd(node, Math.min(off + 1, node.nodeValue.length));
              var rect = r.getBoundingClientRect();
              r.detach();
              if (!rect || (rect.left === 0 && rect.width === 0 && rect.top === 0)) break;
              var absLeft = rect.left + c;
              if (absLeft >= c - 1) { best = absLeft; }
              break;
            }
          }
          if (best !== null) break;
          re.lastIndex = m.index + 1;
        }
        var abs = best;
        if (abs === null) return null;
        return JSON.stringify({ a: Math.round(abs), c: Math.round(c), w: w, max: max });
      } catch (e) { return null; }
    })()"""

    // DOM-level font fix injected into every chapter via evaluateJavascript.
    //   Pass 1 — walks every CSSRule (recursively, including nested rule lists) and strips any
    //            font-size that is an absolute length (px/pt/pc/mm/cm/in).
    //   Pass 2 — handles inline style="font-size: ..." attributes with absolute lengths.
    //   Pass 3 — inserts a #__rd_fontfix <style> element with relative sizes for h1–h6.
    // Runs again after 600 ms and 2500 ms.
    private fun normalizeFontSize(href: String) {
        // Repeated locators within one chapter, such as page turns, skip the cleanup. The delayed
        // passes also catch styles or elements that were not present at the first pass. If the
        // view is gone, the delayed passes are not scheduled.
        if (href == lastNormalizedHref) return
        lastNormalizedHref = href
        runNormalizePass()
        view?.postDelayed({ runNormalizePass() }, 600)
        view?.postDelayed({ runNormalizePass() }, 2500)
    }

    private fun runNormalizePass() {
        // A delayed pass may come after the view is destroyed, when there is no view lifecycle.
        if (view == null) return
        // The script's diagnostic result is discarded, and any error from the navigator is
        // swallowed.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                navigator.evaluateJavascript(NORMALIZE_FONT_JS)
            } catch (e: Throwable) {
            }
        }
    }

    // Returns a JSON diagnostic object, or 'JSERR:' followed by the error.
    private val NORMALIZE_FONT_JS = """(function(){
      try {
        var ABS = /^\s*\d*\.?\d+\s*(px|pt|pc|mm|cm|in)\s*${'$'}/i;
        var diag = {sheets:0, cssErr:0, stripped:0, inline:0, ready:document.readyState};
        var stripRules = function (rules) {
          for (var j = rules.length - 1; j >= 0; j--) {
            var rule = rules[j];
            if (rule.style && ABS.test(rule.style.fontSize)) { rule.style.removeProperty('font-size'); diag.stripped++; }
            if (rule.cssRules) stripRules(rule.cssRules);
          }
        };
        for (var i = 0; i < document.styleSheets.length; i++) {
          try {
            var sheet = document.styleSheets[i];
            diag.sheets++;
            if (sheet.cssRules) stripRules(sheet.cssRules);
          } catch (e) { diag.cssErr++; }
        }
        var els = document.querySelectorAll('[style]');
        for (var m = 0; m < els.length; m++) {
          if (ABS.test(els[m].style.fontSize)) { els[m].style.removeProperty('font-size'); diag.inline++; }
        }
        if (!document.getElementById('__rd_fontfix')) {
          var st = document.createElement('style');
          st.id = '__rd_fontfix';
          st.textContent = 'h1{font-size:1.7em}h2{font-size:1.5em}h3{font-size:1.35em}h4{font-size:1.2em}h5,h6{font-size:1.1em}';
          document.head.appendChild(st);
        }
        return JSON.stringify(diag);
      } catch (e) { return 'JSERR:' + e; }
    })()""".trimIndent()

    /**
     * Builds the navigator preferences from the stored font size and theme. It is used both for
     * the initial factory and for every live change, and unknown theme strings map to LIGHT.
     */
    private fun currentPrefs(): EpubPreferences = EpubPreferences(
        fontSize = Prefs.readerFontSize,
        theme = when (Prefs.readerTheme) { "sepia" -> Theme.SEPIA; "dark" -> Theme.DARK; else -> Theme.LIGHT }
    )
}
