/*
 * Helpers for single-use and empty sequences; makeConsumable returns an already single-use
 * sequence unchanged rather than wrapping it again.
 */
package core.sequence

fun <T> asSequence(iterator: Iterator<T>): Sequence<T> = makeConsumable(Sequence { iterator })

fun <T> makeConsumable(sequence: Sequence<T>) =
    if (sequence is SingleUseSequence<T>) sequence else SingleUseSequence(sequence)

fun <T> emptySequence(): Sequence<T> = EmptySequence
