// Stand-in for the Readium kotlin toolkit (not served by any registry here): only the members this app calls.
package org.readium.r2.shared.publication

import java.io.File
import org.json.JSONObject
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.shared.util.resource.Resource

/** A resource of the publication, or an entry of its table of contents. */
data class Link(
    val href: Url,
    val mediaType: MediaType? = null,
    val title: String? = null,
    val children: List<Link> = emptyList(),
)

/** A position in the publication. */
data class Locator(
    val href: Url,
    val mediaType: MediaType,
    val title: String? = null,
    val locations: Locations = Locations(),
    val text: Text = Text(),
) {
    data class Locations(val progression: Double? = null, val totalProgression: Double? = null)
    data class Text(val highlight: String? = null)

    fun toJSON(): JSONObject = JSONObject().put("href", href.toString()).put("type", mediaType.toString()).apply {
        title?.let { put("title", it) }
        put("locations", JSONObject().apply {
            locations.progression?.let { put("progression", it) }
            locations.totalProgression?.let { put("totalProgression", it) }
        })
        text.highlight?.let { put("text", JSONObject().put("highlight", it)) }
    }

    companion object {
        fun fromJSON(json: JSONObject?): Locator? {
            val href = json?.optString("href")?.let { Url(it) } ?: return null
            val type = MediaType(json.optString("type")) ?: return null
            val loc = json.optJSONObject("locations")
            fun opt(k: String) = loc?.takeIf { it.has(k) }?.optDouble(k)
            return Locator(href, type, json.optString("title").ifEmpty { null },
                Locations(opt("progression"), opt("totalProgression")),
                Text(json.optJSONObject("text")?.optString("highlight")?.ifEmpty { null }))
        }
    }
}

/** An opened EPUB: its spine as [readingOrder] and its [tableOfContents]. */
class Publication(
    private val file: File,
    val title: String?,
    val readingOrder: List<Link>,
    val tableOfContents: List<Link>,
) {
    /** The resource that [link] points at, or null when it is not in the book. */
    fun get(link: Link): Resource? {
        val path = link.href.toString().substringBefore('#')
        return if (readingOrder.any { it.href.toString() == path } || path.isNotEmpty()) Resource(file, path) else null
    }
}
