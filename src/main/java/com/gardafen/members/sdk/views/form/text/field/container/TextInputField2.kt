/*
 * A general text form field: it builds an edit text whose listeners, length filter and character
 * counter come from option strings and length limits in tdField.params, and places it with a left
 * icon, an optional clear button, a spinner and status icons. Setting text programmatically swaps
 * the value in without the shared textWatcher, then updates the counter, the clear button, the
 * item-changed listener and async validation, in that order. Focusing selects the end of the text
 * and shows the clear button when there is text. A search field hides the localized
 * current-location suffix when the text is read.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import com.gardafen.members.sdk.SdkCore
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.field.FormFieldEditText as TdFieldEditText
import app.form.fields.FieldViewFactory
import app.form.fields.checkContainerAndField
import app.navigation.FormController as ChatController
import app.ui.getMaxLength
import app.ui.getMinLength
import com.gardafen.members.sdk.MainActivity as MainActivity2
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.CharacterCountView
import com.gardafen.members.sdk.views.FieldEditText
import com.gardafen.members.sdk.views.TdFieldView
import com.gardafen.members.sdk.views.spinner.ProgressSpinner

open class TextInputField2 internal constructor(
    mainAct: MainActivity2,
    private val host: TdFieldView,
    controller: ChatController?,
    tdField: FormField
) : BaseTextInputField(tdField, mainAct, controller), TextFieldContract {
    override var editTextActionListener: FieldCallbacks.EditTextActionListener? = null
    override var itemChangedListener: FormItemEvents.ItemChangedListener? = null
    /**
     * Side container for the clear button, spinner, locked icon and async icons, added in that
     * order by init.
     */
    override val statusContainer: ViewGroup = FieldViewFactory.createSideContainer(mainAct, resources)
    val spinner: ProgressSpinner = FieldViewFactory.createProgressSpinner(context)

    // region Views
    override val closeButton: ImageView? = when {
        // The clear button exists only when params include the clear-input option; otherwise it
        // stays null and every use is null-safe.
        tdField.params?.contains("TDFieldOptionIconClearInput") == true -> {
            createPasswordToggle()
        }
        else -> null
    }
    override val leftIcon: ImageView = FieldViewFactory.createLinearIcon(context)
    /**
     * Declared before textInputView because Kotlin runs property initialisers in order;
     * createTextInput would receive null here if this came later.
     */
    private val maxLength = tdField.getMaxLength()
    override val textInputView: FieldEditText = createTextInput(maxLength)
    /**
     * Null unless the character-counter option is set. It is assigned after the edit text exists,
     * but the counter watcher only reads it when the text changes, which cannot happen before
     * init.
     */
    private val characterCounter: CharacterCountView? =
        if (tdField.params?.contains("TDFieldOptionShowCharacterCounter") == true)
            CharacterCountView(
                context = mainAct,
                minLength = tdField.getMinLength(),
                maxLength = maxLength
            )
        else null
    // endregion Views

    // region Behavior
    override var onDeactivatedListener: FieldCallbacks.DeactivatedListener?
        get() = textInputView.onDeactivatedListener
        set(value) {
            textInputView.onDeactivatedListener = value
        }

    override var text: String
        get() {
            val text: String
            val editTextText = textInputView.text
            text = editTextText?.toString() ?: ""

            return when {
                // For search fields the localized current-location label, with its leading space,
                // is removed; for example "Main St" followed by a space and that label reads back
                // as "Main St".
                tdField?.params?.contains("TDFieldOptionSearch") == true && text.isNotEmpty() -> {
                    text.replace(
                            " " + SdkCore.sdkHelper.getLocalizedString("current_location"),
                            ""
                    )
                }
                else -> text
            }
        }
        set(value) {
            // The counter watcher stays attached during the swap, so the count is updated by it
            // and again on the next line.
            setEditTextWithoutTextWatcher(value)
            updateCharacterCount(value)
            // The clear button is hidden when the text is emptied but is not shown again here;
            // onFocusedStatus shows it.
            if (value.isEmpty()) closeButton?.visibility = View.GONE
            itemChangedListener?.onItemChanged()
            // Every programmatic change asks for async validation, including the initial value set
            // in init.
            validateAsync()
        }
    // endregion Behavior

    private fun updateCharacterCount(value: String) {
        characterCounter?.updateCounterText(value.length)
    }

    init {

        addView(leftIcon)
        addView(textInputView)
        // The counter is added between the input and the side container only when it was created.
        characterCounter?.let(::addView)

        if (closeButton != null) {
            statusContainer.addView(closeButton)
        }

        statusContainer.addView(spinner)
        statusContainer.addView(lockedIcon)
        addAsyncIcons(statusContainer)
        addView(statusContainer)

        applyViewOnlyOption()
        validateIfEligible()
        checkContainerAndField(tdField)

        // The stored value is applied through the text setter only when it has non-blank content,
        // so listeners and validation run for it too.
        val text = tdField.text
        if (!text.isNullOrBlank()) {
            this.text = text
        }

        // Runs after the initial text so the hint is set once the field content is known.
        applyPhoneHint()
    }

    private fun createTextInput(maxLength: Int?): FieldEditText {
        val mainAct = this.mainAct
        val controller = this.controller
        val locked = tdField?.params?.contains("TDFieldOptionLocked") == true
        val editText = TdFieldEditText(mainAct, controller, host, locked, tdField)
        host.getTitleView()?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
        if (!locked) {
            setUpTextInputListeners(editText)
            // Locked fields get no input listeners, no deactivation handler and no shared
            // textWatcher; the character counter and length filter below still apply to them.
            editText.onDeactivatedListener = FieldCallbacks.DeactivatedListener { onTextInputDeactivated(this@TextInputField2) }
            editText.addTextChangedListener(textWatcher)
        }

        if (tdField?.params?.contains("TDFieldOptionShowCharacterCounter") == true) {
            editText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

                override fun afterTextChanged(editText: Editable?) {
                    if (editText != null) {
                        updateCharacterCount(editText.toString())
                    }
                }
            })
        }

        // Replaces any existing input filters with a single length limit when a maximum length is
        // defined.
        maxLength?.let { editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(it)) }
        return editText
    }


    /**
     * Returns the field to DEFAULT and, only when the async-validation option is present, asks for
     * async revalidation.
     */
    private fun onTextInputDeactivated(field: TextInputField2) {
        field.status = FieldContainer.FieldStatus.DEFAULT
        val async = field.tdField?.params?.contains("TDFieldOptionAsyncValidation") == true
        if (async) field.revalidateAsync()
    }

    private fun applyPhoneHint() {
        // The fixed hint is used only for phone fields that have neither the international-format
        // option nor a placeholder of their own.
        if (tdField?.params?.contains("TDFieldOptionPhoneNumber") == true) {
            if (tdField?.params?.contains("TDFieldOptionPhoneInternationalFormat") != true && tdField?.placeholder.isNullOrEmpty()) {
                textInputView.hint = "(         )           -            "
            }
        }
    }

    override fun setRawFieldValue(value: String?) {
        if (value != null) {
            text = value
        }
    }

    /**
     * Leaving focus only hides the clear button; focus itself is not cleared here, unlike
     * DateTimeField.
     */
    override fun onDefaultStatus() {
        closeButton?.visibility = View.GONE
    }

    override fun setContainerEnabled(enabled: Boolean) {
        super.setContainerEnabled(enabled)
        textInputView.isEnabled = enabled
    }

    override fun setContainerFocusable(focusable: Boolean) {
        textInputView.isFocusable = focusable
    }

    override fun setContainerFocusableInTouchMode(focusable: Boolean) {
        textInputView.isFocusableInTouchMode = focusable
    }

    /**
     * The spinner is both hidden and stopped when loading ends, so it doesn't keep animating while
     * gone.
     */
    override fun setLoading(loading: Boolean) {
        spinner.visibility = if (loading) VISIBLE else GONE
        spinner.setSpinning(loading)
    }

    override fun onFocusedStatus() {
            textInputView.requestFocus()
            // Puts the cursor after the last character, using the length of the text getter's
            // result.
            textInputView.setSelection(text.length)
            textInputView.isCursorVisible = true
            if (text.isNotEmpty()) {
                val async = tdField?.params?.contains("TDFieldOptionAsyncValidation") == true
                // The clear button is shown only when there is text and async validation is off.
                if (!async) closeButton?.visibility = View.VISIBLE
            }
            editTextActionListener?.onAction()
            mainAct.hasActiveField = true
            mainAct.refreshFormState()
    }

    /**
     * The shared textWatcher is detached while the text is replaced and reattached afterwards on
     * fields that are not locked, so
     * a programmatic value never runs the user-edit handling. The character-counter watcher stays
     * attached throughout. The cursor is moved to the end of the new text.
     */
    private fun setEditTextWithoutTextWatcher(text: String?) {
        textInputView.removeTextChangedListener(textWatcher)
        textInputView.setText(text)
        textInputView.setSelection(textInputView.text!!.length)
        if (tdField?.params?.contains("TDFieldOptionLocked") != true) {
            textInputView.addTextChangedListener(textWatcher)
        }
    }

}
