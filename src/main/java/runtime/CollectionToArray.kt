/*
 * Copies a collection's elements into an array while allowing the element count to differ from
 * size(). The first function fills a new Object array, growing or trimming it to fit. The second
 * reuses the caller's array when it is large enough; otherwise it allocates an array of the same
 * component type by reflection.
 */
package runtime

import java.util.Arrays

// Shared instance returned for empty collections
private val EMPTY_ARRAY = arrayOfNulls<Any?>(0)

/**
 * Example: size() reports 2 but three elements come. After the second element, next is 2, so the
 * array grows to (2*3+1) ushr 1 = 3 and is returned full. With size 3 and two elements, it returns
 * a copy of length 2.
 */
fun unsafeToArray(collection: Collection<*>): Array<Any?> {
    val size = collection.size
    if (size != 0) {
        val iterator = collection.iterator()
        if (iterator.hasNext()) {
            var result = arrayOfNulls<Any?>(size)
            var index = 0
            while (true) {
                val next = index + 1
                result[index] = iterator.next()
                if (next >= result.size) {
                    if (!iterator.hasNext()) {
                        return result
                    }
                    // Grow by about half, capped near the maximum array size
                    var newSize = (next * 3 + 1) ushr 1
                    // This is reached only when next*3+1 overflows Int. The size is then capped at
                    // 2147483645, or OutOfMemoryError is thrown if it is already that large.
                    if (newSize <= next) {
                        if (next >= 2147483645) {
                            throw OutOfMemoryError()
                        }
                        newSize = 2147483645
                    }
                    result = Arrays.copyOf(result, newSize)
                } else if (!iterator.hasNext()) {
                    return Arrays.copyOf(result, next)
                }
                index = next
            }
        }
    }
    // An empty collection, or an iterator that is empty despite a nonzero size, gets the shared
    // empty array.
    return EMPTY_ARRAY
}

fun unsafeToArray(collection: Collection<*>, array: Array<Any?>?): Array<Any?> {
    if (array == null) throw NullPointerException()
    val size = collection.size
    // For an empty collection, a null is placed in the first slot of the caller's array if it has
    // one.
    if (size == 0) {
        if (array.isNotEmpty()) array[0] = null
    } else {
        val iterator = collection.iterator()
        if (iterator.hasNext()) {
            @Suppress("UNCHECKED_CAST")
            var result = if (size <= array.size) {
                array
            } else {
                java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
            }
            var index = 0
            while (true) {
                val next = index + 1
                result[index] = iterator.next()
                if (next >= result.size) {
                    if (!iterator.hasNext()) {
                        return result
                    }
                    // Grow by about half, capped near the maximum array size
                    var newSize = (next * 3 + 1) ushr 1
                    if (newSize <= next) {
                        if (next >= 2147483645) {
                            throw OutOfMemoryError()
                        }
                        newSize = 2147483645
                    }
                    result = Arrays.copyOf(result, newSize)
                } else if (!iterator.hasNext()) {
                    // Example: a caller's array of length 5 with 3 elements gets null at index 3
                    // and is returned itself. An exactly filled array is returned earlier without
                    // this marker.
                    if (result === array) {
                        // Mark the end of the copied elements in the caller's array
                        array[next] = null
                        return array
                    }
                    // A grown or newly created array that was not filled is trimmed to the count
                    // actually copied.
                    return Arrays.copyOf(result, next)
                }
                index = next
            }
        }
        // Reached when the iterator is empty despite a nonzero size.
        if (array.isNotEmpty()) array[0] = null
    }
    return array
}
