// Stand-in for the Readium kotlin toolkit (not served by any registry here): only the members this app calls.
package org.readium.r2.navigator.epub

import android.annotation.SuppressLint
import android.graphics.PointF
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.input.InputListener
import org.readium.r2.navigator.input.TapEvent
import org.readium.r2.navigator.preferences.Theme
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.AbsoluteUrl
import org.readium.r2.shared.util.mediatype.MediaType

data class EpubPreferences(val fontSize: Double? = null, val theme: Theme? = null)

class EpubNavigatorFactory(private val publication: Publication) {
    fun createFragmentFactory(
        initialLocator: Locator?,
        initialPreferences: EpubPreferences,
        listener: EpubNavigatorFragment.Listener?,
    ): FragmentFactory = object : FragmentFactory() {
        override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
            if (className == EpubNavigatorFragment::class.java.name)
                EpubNavigatorFragment(publication, initialLocator, initialPreferences, listener)
            else super.instantiate(classLoader, className)
    }
}

/**
 * Plain stand-in for the web renderer: shows the current chapter's text in a scroll view. Pages
 * turn a chapter at a time through the reading order; there is no web engine for JavaScript.
 */
class EpubNavigatorFragment(
    private val publication: Publication,
    initialLocator: Locator?,
    private var preferences: EpubPreferences,
    private val listener: Listener?,
) : Fragment() {

    interface Listener {
        fun onExternalLinkActivated(url: AbsoluteUrl) {}
    }

    private val _currentLocator = MutableStateFlow(initialLocator?.takeIf { indexOf(it.href.toString()) >= 0 } ?: locatorAt(0))
    val currentLocator: StateFlow<Locator> get() = _currentLocator
    private val inputListeners = mutableListOf<InputListener>()
    private var decorations: List<Decoration> = emptyList()
    private var scroll: ScrollView? = null
    private var text: TextView? = null

    private fun indexOf(href: String): Int {
        val h = href.substringBefore('#')
        return publication.readingOrder.indexOfFirst { it.href.toString() == h }
    }

    private fun locatorAt(index: Int, progression: Double = 0.0): Locator {
        val link = publication.readingOrder[index]
        val n = publication.readingOrder.size
        return Locator(link.href, link.mediaType ?: MediaType("application/xhtml+xml")!!,
            locations = Locator.Locations(progression, (index + progression) / n))
    }

    fun addInputListener(l: InputListener) { inputListeners.add(l) }
    fun removeInputListener(l: InputListener) { inputListeners.remove(l) }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val tv = TextView(requireContext()).apply { setPadding(48, 48, 48, 48) }
        val sv = ScrollView(requireContext()).apply { addView(tv) }
        val taps = GestureDetector(requireContext(), object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean =
                inputListeners.any { it.onTap(TapEvent(PointF(e.x, e.y))) }
        })
        sv.setOnTouchListener { _, e -> taps.onTouchEvent(e); false }
        scroll = sv; text = tv
        return sv
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        applyPreferences(); render()
    }

    override fun onDestroyView() { scroll = null; text = null; super.onDestroyView() }

    private fun render() {
        val loc = _currentLocator.value
        val idx = indexOf(loc.href.toString())
        viewLifecycleOwner.lifecycleScope.launch {
            val res = publication.get(publication.readingOrder[idx])
            val html = res?.read()?.getOrNull()?.toString(Charsets.UTF_8).orEmpty()
            val tv = text ?: return@launch
            tv.setText(SpannableString(HtmlCompat.fromHtml(html.replace(Regex("(?is)<head.*?</head>"), ""), HtmlCompat.FROM_HTML_MODE_LEGACY)), TextView.BufferType.SPANNABLE)
            showDecorations()
            val p = loc.locations.progression ?: 0.0
            scroll?.post { scroll?.let { s -> s.scrollTo(0, (p * (tv.height - s.height).coerceAtLeast(0)).toInt()) } }
        }
    }

    /**
     * The animated flag is ignored and the view jumps straight to the chapter, whereas Readium
     * uses the flag to animate the move.
     */
    fun go(locator: Locator, animated: Boolean = false): Boolean {
        val idx = indexOf(locator.href.toString())
        if (idx < 0) return false
        _currentLocator.value = locatorAt(idx, locator.locations.progression ?: 0.0)
        if (view != null) render()
        return true
    }

    fun go(link: Link, animated: Boolean = false): Boolean {
        val mediaType = link.mediaType ?: MediaType("application/xhtml+xml")!!
        return go(Locator(link.href, mediaType), animated)
    }

    fun goForward(animated: Boolean = false): Boolean {
        val idx = indexOf(_currentLocator.value.href.toString())
        if (idx + 1 >= publication.readingOrder.size) return false
        return go(locatorAt(idx + 1), animated)
    }

    fun goBackward(animated: Boolean = false): Boolean {
        val idx = indexOf(_currentLocator.value.href.toString())
        if (idx <= 0) return false
        return go(locatorAt(idx - 1), animated)
    }

    fun submitPreferences(preferences: EpubPreferences) {
        this.preferences = preferences
        applyPreferences()
    }

    private fun applyPreferences() {
        val theme = preferences.theme ?: Theme.LIGHT
        scroll?.setBackgroundColor(theme.background)
        text?.setTextColor(theme.content)
        text?.textSize = 18f * (preferences.fontSize ?: 1.0).toFloat()
    }

    /**
     * Readium keeps decorations per group and replaces only the named group's list. Here the group
     * is ignored, and each call replaces every decoration shown.
     */
    suspend fun applyDecorations(decorations: List<Decoration>, group: String) {
        this.decorations = decorations
        showDecorations()
    }

    /** Marks each decoration's highlight text in the shown chapter. */
    private fun showDecorations() {
        val sp = text?.text as? Spannable ?: return
        sp.getSpans(0, sp.length, BackgroundColorSpan::class.java).forEach { sp.removeSpan(it) }
        val here = _currentLocator.value.href.toString()
        for (d in decorations) {
            // Readium places a highlight at the locator's position in the page. This stub marks
            // only the first occurrence of the highlight text in the chapter, and it ignores
            // isActive.
            val q = d.locator.text.highlight ?: continue
            if (d.locator.href.toString().substringBefore('#') != here) continue
            val at = sp.indexOf(q)
            val style = d.style as? Decoration.Style.Highlight ?: continue
            if (at >= 0) sp.setSpan(BackgroundColorSpan(style.tint), at, at + q.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /** There is no web engine, so scripts give no result. */
    suspend fun evaluateJavascript(script: String): String? = null
}
