/*
 * Contract for a view that reports whether it is valid and switches an error state; setting a
 * message does nothing by default.
 */
package app.ui

interface ErrorDisplay {
    val isValid: Boolean

    fun setErrorStatus(isError: Boolean)

    fun setErrorMessage(message: String?) {}
}
