package core.lookup

import kotlin.reflect.KProperty as ValueHolder

/**
 * Extends (T) -> V, so an accessor can stand in for a lambda.
 */
interface Accessor<T, V> : ValueHolder<V>, (T) -> V {
    fun get(value: T): V
    fun asSequence(): Sub<T, V>

    interface Sub<T, V> : Resolvable<Any?>, (T) -> V
}
