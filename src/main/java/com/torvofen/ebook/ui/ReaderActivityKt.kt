@file:JvmName("ReaderActivityKt")

package com.torvofen.ebook.ui

import java.io.IOException
import org.readium.r2.shared.util.Try

/** 把 Readium 的 Try 解开成值；失败时用其描述当异常抛出。 */
internal fun <S, E> Try<S, E>.getOrThrow(): S =
    getOrNull() ?: throw IOException("打开书籍失败：${failureOrNull().toString()}")
