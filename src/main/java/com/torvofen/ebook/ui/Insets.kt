/*
 * Pads a view by the system bar insets whenever insets are dispatched, with the top and bottom
 * edges optional.
 */
package com.torvofen.ebook.ui

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * 边到边适配：用 systemBars inset 给根布局加 padding，避免内容被状态栏/导航栏叠住。
 */
fun applyEdgeInsets(root: View, top: Boolean = true, bottom: Boolean = true) {
    ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        // Replaces any padding from the layout; a disabled edge gets 0, so top=false leaves no top
        // padding.
        v.setPadding(bars.left, if (top) bars.top else 0, bars.right, if (bottom) bars.bottom else 0)
        insets
    }
}
