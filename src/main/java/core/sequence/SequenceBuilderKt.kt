/*
 * Builds lazy sequences and iterators from suspending blocks that yield through a SequenceBuilder.
 */
package core.sequence

import kotlin.coroutines.intrinsics.createCoroutineUnintercepted

fun <T> buildIterator(block: suspend SequenceBuilder<T>.() -> Unit): Iterator<T> {
    val iterator = SequenceBuilderIterator<T>()
    // The coroutine is created suspended, so the block runs only when the iterator resumes it.
    iterator.setContinuation(block.createCoroutineUnintercepted(iterator, iterator))
    return iterator
}

/**
 * Each iterator() call starts the block afresh, so the sequence can be traversed more than once.
 */
fun <T> sequence(block: suspend SequenceBuilder<T>.() -> Unit): Sequence<T> = Sequence { buildIterator(block) }
