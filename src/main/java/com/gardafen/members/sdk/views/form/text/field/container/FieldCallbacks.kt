package com.gardafen.members.sdk.views.form.text.field.container

import android.view.View
import android.widget.EditText

/**
 * Containers built around an edit text: the input, its clear button, and the listeners told
 * when the user starts editing and when the input is left.
 */
interface FieldCallbacks {
    val textInputView: EditText

    /** Clear (or show/hide password) button; null when the field has none. */
    val closeButton: View?

    var onDeactivatedListener: DeactivatedListener?

    var editTextActionListener: EditTextActionListener?

    /** Told when the input loses focus or is dismissed. */
    fun interface DeactivatedListener {
        fun onDeactivated()
    }

    /** Told when the user starts editing the field. */
    fun interface EditTextActionListener {
        fun onAction()
    }
}
