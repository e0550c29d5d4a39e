// Stand-in for the Readium kotlin toolkit (not served by any registry here): only the members this app calls.
package org.readium.r2.navigator

import org.readium.r2.shared.publication.Locator

/** A mark on the text, such as the read-aloud highlight. */
data class Decoration(val id: String, val locator: Locator, val style: Style) {
    sealed class Style {
        data class Highlight(val tint: Int, val isActive: Boolean = false) : Style()
    }
}
