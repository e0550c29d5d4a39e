// Stand-in for the Readium kotlin toolkit (not served by any registry here): only the members this app calls.
package org.readium.r2.shared.util.mediatype

class MediaType private constructor(val string: String) {
    override fun toString(): String = string
    override fun equals(other: Any?): Boolean = other is MediaType && other.string == string
    override fun hashCode(): Int = string.hashCode()

    companion object {
        operator fun invoke(string: String): MediaType? =
            if (Regex("^[\\w.+-]+/[\\w.+-]+").containsMatchIn(string)) MediaType(string.lowercase()) else null
        val EPUB = MediaType("application/epub+zip")
    }
}
