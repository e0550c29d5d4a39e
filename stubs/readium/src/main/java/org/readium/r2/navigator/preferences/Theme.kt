// Stand-in for the Readium kotlin toolkit (not served by any registry here): only the members this app calls.
package org.readium.r2.navigator.preferences

enum class Theme(val background: Int, val content: Int) {
    LIGHT(0xFFFFFFFF.toInt(), 0xFF212121.toInt()),
    SEPIA(0xFFF8F2E4.toInt(), 0xFF5B4636.toInt()),
    DARK(0xFF121212.toInt(), 0xFFE8E0D5.toInt()),
}
