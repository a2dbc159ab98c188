package app.util

/** Wraps [exception] as the stored value of a failed [Result] */
public fun createFailure(exception: Throwable): Any = Result.Failure(exception)

/** Throws the stored exception when this result is a failure */
public fun Result<*>.throwOnFailure() {
    // A successful result returns normally, and a failure rethrows its original exception as is.
    if (value is Result.Failure) {
        throw value.exception
    }
}
