/*
 * Lazily skips a fixed number of leading elements and merges repeated drops into a single skip
 * count.
 */
package core.sequence

/** Skips the first [count] elements of [sequence]. */
class TakeSequence<T>(
    private val sequence: Sequence<T>,
    private val count: Int
) : Sequence<T>, DroppableSequence<T> {

    init {
        require(count >= 0) { "count must be non-negative, but was $count." }
    }

    override fun drop(n: Int): Sequence<T> {
        // Example: count 2 followed by drop(3) gives one TakeSequence that skips 5 over the same
        // source; if the sum overflows Int, the new sequence wraps this one instead.
        val newCount = count + n
        return if (newCount < 0) TakeSequence(this, n) else TakeSequence(sequence, newCount)
    }

    override fun iterator(): Iterator<T> = object : Iterator<T> {
        private val iterator = sequence.iterator()
        private var remaining = count

        // Skipping happens on the first hasNext or next call and stops early if the source is
        // shorter than the count.
        private fun skipRemaining() {
            while (remaining > 0 && iterator.hasNext()) {
                iterator.next()
                remaining--
            }
        }

        override fun hasNext(): Boolean {
            skipRemaining()
            return iterator.hasNext()
        }

        override fun next(): T {
            skipRemaining()
            return iterator.next()
        }
    }
}
