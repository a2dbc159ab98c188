package com.gardafen.members.sdk.views.form.text.field.container

/**
 * Text containers that show a loading spinner while their value is checked by the server.
 */
interface TextFieldContract {
    fun setLoading(loading: Boolean)

    /** Takes the focus away from the container's input. */
    fun releaseFocus() {
        (this as? FieldCallbacks)?.textInputView?.clearFocus()
    }
}
