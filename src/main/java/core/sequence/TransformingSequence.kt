/*
 * Lazily maps each element through transformer, applying it again on every traversal because
 * results are not stored.
 */
package core.sequence

class TransformingSequence<T, R> constructor(
    private val sequence: Sequence<T>,
    private val transformer: (T) -> R
) : Sequence<R> {

    override fun iterator() = object : Iterator<R> {
        private val iterator = sequence.iterator()
        override fun next() = transformer(iterator.next())
        override fun hasNext() = iterator.hasNext()
    }

}
