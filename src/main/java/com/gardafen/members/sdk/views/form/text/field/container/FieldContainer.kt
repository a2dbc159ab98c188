package com.gardafen.members.sdk.views.form.text.field.container

import android.view.View
import android.view.ViewGroup
import app.ui.CalendarEventListener

/**
 * Common contract for form field containers. Each implementation applies enabled, focus and text
 * calls to its own input view.
 */
interface FieldContainer {
    /**
     * Sets or gets the visual status of the container.
     */
    var status: FieldStatus

    /**
     * Container holding the status views of the field, such as the clear button
     * and the locked icon.
     */
    val statusContainer: ViewGroup?

    /**
     * Text of the input element.
     */
    var text: String

    /**
     * Icon presented on the left side of the input element.
     */
    val leftIcon: View?

    /**
     * Sets the listener called when the value of the field changes.
     */
    var itemChangedListener: FormItemEvents.ItemChangedListener?

    /**
     * Sets the listener used for asynchronous validation.
     */
    var asyncValidationListener: CalendarEventListener?

    /**
     * Sets the native field enabled status, in some cases,
     * FieldContainers perform additional steps.
     */
    fun setContainerEnabled(enabled: Boolean)

    /**
     * Sets the container’s focusable state
     */
    fun setContainerFocusable(focusable: Boolean)

    /**
     * Sets the container’s focusable in touch mode state
     */
    fun setContainerFocusableInTouchMode(focusable: Boolean)

    /**
     * Whether the validation is bypassed.
     */
    var bypassIsValid: Boolean

    var fieldValue:String?

    /**
     * Defines how the FieldContainer is presented to the user.
     */
    enum class FieldStatus {
        /**
         * TextFieldContainer sets DEFAULT when its input is deactivated, which ends the FOCUSED
         * state and hides the clear button.
         */
        DEFAULT, WARNING, ERROR, FOCUSED, VIEW_ONLY, DISABLED
    }
}
