// Stand-in for the Readium kotlin toolkit (not served by any registry here): only the members this app calls.
package org.readium.r2.shared.util

/** Result of an operation that can fail with an error of type [E]. */
sealed class Try<out S, out E> {
    class Success<S>(val value: S) : Try<S, Nothing>()
    class Failure<E>(val value: E) : Try<Nothing, E>()

    fun getOrNull(): S? = (this as? Success)?.value
    fun failureOrNull(): E? = (this as? Failure)?.value

    companion object {
        fun <S> success(value: S): Try<S, Nothing> = Success(value)
        fun <E> failure(error: E): Try<Nothing, E> = Failure(error)
    }
}

/** An error with a message, as the toolkit's errors carry one. */
open class Error(val message: String, val cause: Throwable? = null) {
    override fun toString(): String = message + (cause?.let { " (${it.message})" } ?: "")
}

/** A URL or a relative path inside a publication. */
open class Url protected constructor(val value: String) {
    override fun toString(): String = value
    override fun equals(other: Any?): Boolean = other is Url && other.value == value
    override fun hashCode(): Int = value.hashCode()

    companion object {
        operator fun invoke(value: String): Url? = when {
            value.isBlank() -> null
            Regex("^[a-zA-Z][a-zA-Z0-9+.-]*:").containsMatchIn(value) -> AbsoluteUrl(value)
            else -> Url(value)
        }
    }
}

class AbsoluteUrl internal constructor(value: String) : Url(value)
