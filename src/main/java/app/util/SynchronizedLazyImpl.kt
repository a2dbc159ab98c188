/*
 * Runs the initializer on the first read, stores the result, and returns that result on every
 * later read. Reads of an already stored value skip the lock.
 */
package app.util

import java.io.Serializable

/** Lazy value computed once, under a lock, on first access */
internal class SynchronizedLazyImpl<out T>(initializer: () -> T, lock: Any? = null) : Lazy<T>, Serializable {
    /**
     * Cleared after a successful run so the lambda and what it captures can be released.
     */
    private var initializer: (() -> T)? = initializer

    @Volatile
    private var currentValue: Any? = UninitializedValue

    /**
     * Defaults to this instance when no lock is given.
     */
    private val lock: Any = lock ?: this

    override fun isInitialized(): Boolean = currentValue !== UninitializedValue

    override val value: T
        get() {
            val cached = currentValue
            if (cached !== UninitializedValue) {
                @Suppress("UNCHECKED_CAST")
                return cached as T
            }
            return synchronized(lock) {
                var stored = currentValue
                // Checked again under the lock because another thread may have stored the value
                // while this one waited.
                if (stored === UninitializedValue) {
                    // If the initializer throws, nothing is stored, and the next read tries again.
                    stored = initializer!!()
                    currentValue = stored
                    initializer = null
                }
                @Suppress("UNCHECKED_CAST")
                stored as T
            }
        }

    override fun toString(): String =
        if (isInitialized()) value.toString() else "Lazy value not initialized yet."
}
