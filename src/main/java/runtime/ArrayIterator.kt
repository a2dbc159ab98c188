/*
 * Iterates an array in index order.
 */
package runtime

import java.util.NoSuchElementException

internal class ArrayIterator<T>(private val array: Array<T>) : Iterator<T> {

    private var index: Int = 0

    override fun hasNext(): Boolean = index < array.size

    override fun next(): T {
        try {
            return array[index++]
        } catch (e: ArrayIndexOutOfBoundsException) {
            // Restoring the index keeps it at the array size after an overrun; the error becomes
            // the NoSuchElementException that Iterator expects.
            index--
            throw NoSuchElementException(e.message)
        }

    }
}
