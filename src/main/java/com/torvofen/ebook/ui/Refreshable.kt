/*
 * Declares one no-argument refresh hook that returns nothing.
 */
package com.torvofen.ebook.ui

/** 可被要求刷新自身显示内容的界面。 */
interface Refreshable {
    fun refresh()
}
