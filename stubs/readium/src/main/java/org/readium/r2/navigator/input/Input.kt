// Stand-in for the Readium kotlin toolkit (not served by any registry here): only the members this app calls.
package org.readium.r2.navigator.input

import android.graphics.PointF

data class TapEvent(val point: PointF)
data class DragEvent(val start: PointF, val offset: PointF)
data class KeyEvent(val keyCode: Int)

interface InputListener {
    fun onTap(event: TapEvent): Boolean = false
    fun onDrag(event: DragEvent): Boolean = false
    fun onKey(event: KeyEvent): Boolean = false
}
