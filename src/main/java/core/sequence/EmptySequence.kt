/*
 * A shared sequence with no elements; dropping from it returns the same object, since there is
 * nothing to skip.
 */
package core.sequence

import java.util.Collections

internal object EmptySequence : Sequence<Nothing>, DroppableSequence<Nothing> {
    override fun iterator(): Iterator<Nothing> = Collections.emptyIterator()
    override fun drop(n: Int): Sequence<Nothing> = EmptySequence
}
