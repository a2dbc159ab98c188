package com.gardafen.members.sdk.views.form.text.field.container

import android.text.Editable
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import app.form.fields.FieldViewFactory
import app.navigation.FormController
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.TdFieldView

/**
 * Base of the containers built around one edit text: the shared watcher for typed text, the
 * focus handling of the input and the clear (or show/hide password) button.
 */
abstract class BaseTextInputField(
    tdField: FormField,
    mainAct: MainActivity,
    controller: FormController?
) : FormFieldView(tdField, mainAct, controller), FieldCallbacks {

    /**
     * Watches what the user types: the clear button follows whether there is text, the
     * item-changed listener is told and async validation is started. Subclasses detach it while
     * they write text themselves.
     */
    protected val textWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            if (s.isNullOrEmpty()) {
                closeButton?.visibility = View.GONE
            } else if (status == FieldContainer.FieldStatus.FOCUSED) {
                showCloseButton()
            }
        }

        override fun afterTextChanged(s: Editable?) {
            itemChangedListener?.onItemChanged()
            validateAsync()
        }
    }

    /**
     * Taking the focus makes the container FOCUSED; losing it makes it DEFAULT and revalidates
     * fields with async validation.
     */
    protected fun setUpTextInputListeners(editText: EditText) {
        editText.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                status = FieldContainer.FieldStatus.FOCUSED
            } else {
                status = FieldContainer.FieldStatus.DEFAULT
                if (tdField.params?.contains("TDFieldOptionAsyncValidation") == true) {
                    revalidateAsync()
                }
            }
        }
    }

    /**
     * The button at the end of the input: with TDFieldOptionShowHidePassword it shows or hides
     * the password, otherwise it clears the text.
     */
    protected fun createPasswordToggle(): ImageView {
        val button = FieldViewFactory.createClearButton(context, tdField)
        button.setOnClickListener {
            if (tdField.params?.contains("TDFieldOptionShowHidePassword") == true) {
                val input = textInputView
                val hidden = input.transformationMethod is PasswordTransformationMethod
                input.transformationMethod = if (hidden) null else PasswordTransformationMethod.getInstance()
                input.setSelection(input.text?.length ?: 0)
            } else {
                text = ""
            }
        }
        return button
    }

    protected fun showCloseButton() {
        closeButton?.visibility = View.VISIBLE
    }

    /** Hides the error shown under the field by its TdFieldView. */
    protected fun hideErrorMessage() {
        (parent as? TdFieldView)?.hideErrorMessage()
    }
}
