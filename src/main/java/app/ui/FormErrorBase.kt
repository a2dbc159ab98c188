/*
 * Holds one error flag; isValid returns whatever setErrorStatus last stored, false before any
 * call.
 */
package app.ui

open class FormErrorBase : ErrorDisplay {
    private var errorStatus: Boolean = false

    override val isValid: Boolean get() {
        return errorStatus
    }

    override fun setErrorStatus(errorStatus: Boolean) {
        this.errorStatus = errorStatus
    }
}
