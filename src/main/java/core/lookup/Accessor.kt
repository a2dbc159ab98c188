/*
 * Combines property reflection with plain function-call syntax for reading V from T.
 */
package core.lookup

import kotlin.reflect.KProperty

interface Accessor<T, V> : KProperty<V>, (T) -> V {
    fun get(value: T): V
    fun asSequence(): Sub<T, V>

    interface Sub<T, V> : Resolvable<Any?>, (T) -> V
}
