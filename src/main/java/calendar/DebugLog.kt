package calendar

/**
 * Logging is a no-op, but callers still build the message and arguments.
 */
object DebugLog {
    @JvmStatic
    fun log(message: String, vararg args: Any?) {
        // Intentionally does nothing.
    }
}
