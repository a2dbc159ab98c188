package core.sequence

import collections.EmptyIterator

internal object EmptySequence : Sequence<Nothing>, DroppableSequence<Nothing> {
    override fun iterator(): Iterator<Nothing> = EmptyIterator
    /**
     * Dropping from nothing leaves nothing, so the same object serves.
     */
    override fun drop(n: Int): Sequence<Nothing> = EmptySequence
}
