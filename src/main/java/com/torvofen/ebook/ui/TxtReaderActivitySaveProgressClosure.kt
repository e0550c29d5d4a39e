/*
 * Sends a book's progress JSON through Api.saveProgress, keyed by the book's id and format. The
 * coroutine scope argument is unused.
 */
package com.torvofen.ebook.ui

import com.torvofen.ebook.api.Api
import com.torvofen.ebook.lib.Library
import kotlinx.coroutines.CoroutineScope

internal class TxtReaderActivitySaveProgressClosure(
    private val bk: Library.LocalBook,
    private val json: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Api.saveProgress(bk.id, bk.fmt, json)
    }
}
