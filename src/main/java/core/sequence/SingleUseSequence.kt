/*
 * Lets iterator() be called only once over the wrapped sequence.
 */
package core.sequence

import java.util.concurrent.atomic.AtomicReference

class SingleUseSequence<T>(sequence: Sequence<T>) : Sequence<T> {
    private val sequenceRef = AtomicReference<Sequence<T>?>(sequence)

    override fun iterator(): Iterator<T> {
        // getAndSet(null) lets exactly one caller obtain the sequence, even across threads; every
        // later call throws IllegalStateException.
        val sequence = sequenceRef.getAndSet(null)
        checkNotNull(sequence) { "This sequence can be consumed only once." }
        return sequence.iterator()
    }
}
