/*
 * Receiver for sequence-building coroutines, which yield either single values or every element of
 * an iterator or sequence.
 */
package core.sequence

abstract class SequenceBuilder<in T> {

    abstract suspend fun yieldValue(value: T)

    abstract suspend fun yieldAllFrom(iterator: Iterator<T>)

    suspend fun yieldAll(sequence: Sequence<T>) = yieldAllFrom(sequence.iterator())

}
