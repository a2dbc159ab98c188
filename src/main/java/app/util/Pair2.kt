/*
 * Holds two values as a serializable data class, printed as "(first, second)".
 */
package app.util

import java.io.Serializable

/** Pair of two values */
public data class Pair2<out A, out B>(
    public val first: A,
    public val second: B
) : Serializable {
    override fun toString(): String = "($first, $second)"
}
