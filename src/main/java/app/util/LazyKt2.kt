package app.util

/** Creates a SynchronizedLazyImpl instance */
public fun <T> lazy(initializer: () -> T): Lazy<T> = SynchronizedLazyImpl(initializer)
