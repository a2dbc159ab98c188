/*
 * A throwable of type T can return, through unwrap, another instance of its own type.
 */
package app.concurrency

internal interface ThrowableSource<T> where T : Throwable, T : ThrowableSource<T> {
    fun unwrap(): T
}
