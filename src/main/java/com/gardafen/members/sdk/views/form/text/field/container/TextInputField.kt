package com.gardafen.members.sdk.views.form.text.field.container

import android.view.Gravity
import android.view.ViewGroup
import app.navigation.FormController
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.TdFieldView

/**
 * The container of a text area (TDFieldOptionTextArea): a text input whose text wraps over several
 * lines, starting at the top, and whose height grows with it instead of the one-line field height.
 */
class TextInputField(
    mainAct: MainActivity,
    controller: FormController?,
    tdField: FormField,
    host: TdFieldView
) : TextInputField2(mainAct, host, controller, tdField) {

    init {
        textInputView.isSingleLine = false
        textInputView.minLines = 3
        textInputView.gravity = Gravity.TOP or Gravity.START
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
    }
}
