package app.util

import java.io.Serializable

/**
 * Result of an operation: either a successful value or a [Failure] holding the thrown exception.
 */
@JvmInline
public value class Result<out T>(internal val value: Any?) : Serializable {

    /**
     * Any stored value that is a Failure counts as a failure. Every other value, null included, is
     * a success.
     */
    public val isFailure: Boolean
        get() = value is Failure

    public fun exceptionOrNull(): Throwable? = when (value) {
        is Failure -> value.exception
        else -> null
    }

    public companion object

    public class Failure(@JvmField public val exception: Throwable) : Serializable {
        /**
         * Failures are equal when their exceptions are equal, which is identity for throwables
         * that do not override equals.
         */
        override fun equals(other: Any?): Boolean = other is Failure && exception == other.exception

        override fun hashCode(): Int = exception.hashCode()

        override fun toString(): String = "Failure($exception)"
    }
}
