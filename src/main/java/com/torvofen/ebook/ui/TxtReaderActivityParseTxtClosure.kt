/*
 * Wraps TxtReaderActivity.parseTxt as a suspend function of a CoroutineScope for use with
 * coroutine builders. It ignores the scope and returns parseTxt's nullable chapter unchanged.
 */
package com.torvofen.ebook.ui

import com.torvofen.ebook.tts.BookText
import java.io.File
import kotlinx.coroutines.CoroutineScope

/** 在协程里调用 TxtReaderActivity.parseTxt，把 TXT 文件解析成章节。 */
internal class TxtReaderActivityParseTxtClosure(
    private val activity: TxtReaderActivity,
    private val file: File,
) : suspend (CoroutineScope) -> BookText.Chapter? {
    override suspend fun invoke(scope: CoroutineScope): BookText.Chapter? =
        activity.parseTxt(file)
}
