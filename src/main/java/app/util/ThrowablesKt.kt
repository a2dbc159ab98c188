package app.util

/** Adds [exception] as suppressed unless it is this throwable itself. */
public fun Throwable.addSuppressed(exception: Throwable) {
    // Self-suppression is skipped, because Throwable.addSuppressed rejects it with
    // IllegalArgumentException.
    if (this !== exception) {
        (this as java.lang.Throwable).addSuppressed(exception)
    }
}
