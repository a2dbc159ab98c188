package core.sequence

/**
 * A sequence that can drop its first [n] elements itself, as EmptySequence and TakeSequence do.
 */
interface DroppableSequence<T> : Sequence<T> {
    fun drop(n: Int): Sequence<T>
}
