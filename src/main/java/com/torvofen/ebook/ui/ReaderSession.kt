/*
 * Keeps the current book's identity, parsed publication, navigator factory and start locator in a
 * process-wide singleton. clear resets only the three nullable fields and leaves bookId and fmt
 * unchanged.
 */
package com.torvofen.ebook.ui

import org.readium.r2.navigator.epub.EpubNavigatorFactory
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

/**
 * 跨组件共享的阅读会话：已解析的 Publication、书籍身份、导航工厂以及初始进度。
 * 由 ReaderActivity 在 openBook 时填入。
 */
object ReaderSession {
    var bookId = 0
    var fmt = "epub"
    var publication: Publication? = null
    var factory: EpubNavigatorFactory? = null
    var initialLocator: Locator? = null
    fun clear() { publication = null; factory = null; initialLocator = null }
}
