/*
 * Adds a form error model to the error display contract; by default there is no field message and
 * the error counts as shown.
 */
package app.ui

import com.gardafen.members.sdk.views.FormErrorModel

interface FieldErrorDisplay : ErrorDisplay {
    val formErrorModel: FormErrorModel

    val fieldErrorMessage: String?
        get() = null

    val isErrorShown: Boolean
        get() = true
}
