/*
 * Lazily yields the elements of the wrapped sequence whose predicate result equals matchValue, so
 * true keeps matches and false keeps rejects.
 */
package core.sequence

import java.util.NoSuchElementException

class FilteringSequence<T>(
    private val sequence: Sequence<T>,
    private val matchValue: Boolean,
    private val predicate: (T) -> Boolean
) : Sequence<T> {
    override fun iterator(): Iterator<T> = object : Iterator<T> {
        private val iterator = sequence.iterator()
        private var nextItem: T? = null

        // -1 for unknown, 0 for done, 1 for continue
        private var state = -1

        // Advances the source until an element matches, then caches it and sets state to 1; if the
        // source runs out first, it sets state to 0.
        private fun computeNext() {
            while (iterator.hasNext()) {
                val item = iterator.next()
                if (predicate(item) == matchValue) {
                    nextItem = item
                    state = 1
                    return
                }
            }
            state = 0
        }

        override fun next(): T {
            if (state == -1) computeNext()
            if (state == 0) throw NoSuchElementException()
            val result = nextItem
            // Clearing the cache and resetting state to -1 makes the next hasNext or next call
            // search again instead of reusing this item.
            nextItem = null
            state = -1
            return result as T
        }

        override fun hasNext(): Boolean {
            if (state == -1) computeNext()
            return state == 1
        }
    }
}
