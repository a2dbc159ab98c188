/*
 * Wraps a picker-backed text input with a left icon, a picker icon, a spinner and a locked icon in
 * a side status container. Clicking the container or touching the picker icon sets the shared
 * status to FOCUSED. onFocusedStatus then recolours the title, hides errors, fires the action
 * listener and refreshes the activity's form state, marking the picker active unless the field is
 * a calendar or time picker. Text is written as given and triggers async validation, and
 * setLoading swaps the spinner and the picker icon.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.gardafen.members.sdk.MainActivity as MainActivity2
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.TdFieldView
import com.gardafen.members.sdk.views.form.text.field.container.FieldCallbacks.DeactivatedListener
import com.gardafen.members.sdk.views.form.text.field.container.FieldCallbacks.EditTextActionListener
import com.gardafen.members.sdk.views.form.text.field.container.FormItemEvents.ItemChangedListener
import com.gardafen.members.sdk.views.form.text.field.container.FieldContainer.FieldStatus
import com.gardafen.members.sdk.views.spinner.ProgressSpinner
import app.form.fields.FieldViewFactory
import app.form.fields.checkContainerAndField
import app.navigation.FormController
import app.field.FormFieldEditText as TdFieldEditText

/**
 * Unlike the card container, no text watcher is attached, so entered text is never reformatted.
 */
class PickerFieldContainer(
    mainAct: MainActivity2,
    private val host: TdFieldView, controller: FormController?, tdField: FormField
) : BaseTextInputField(tdField, mainAct, controller), TextFieldContract {

    // UI elements
    override val statusContainer: ViewGroup = FieldViewFactory.createSideContainer(context, resources)
    val spinner: ProgressSpinner = FieldViewFactory.createProgressSpinner(context)
    override val textInputView: TdFieldEditText = createTextInputView()

    override var itemChangedListener: ItemChangedListener? = null
    override var editTextActionListener: EditTextActionListener? = null

    /**
     * Declared after textInputView, so the input is built before this icon exists.
     */
    private val pickerIcon: ImageView = createPickerIcon()
    override val leftIcon: ImageView = FieldViewFactory.createLinearIcon(context)
    override val closeButton: View? = null

    init {
        addView(textInputView)
        addView(leftIcon)
        statusContainer.addView(pickerIcon)
        statusContainer.addView(spinner)
        statusContainer.addView(lockedIcon)
        addAsyncIcons(statusContainer)
        addView(statusContainer)
        applyViewOnlyOption()
        validateIfEligible()
        checkContainerAndField(tdField)
    }

    private fun createTextInputView(): TdFieldEditText {
        // A locked input gets no focus, deactivation or click handling below.
        val locked = tdField?.params?.contains(FORM_OPTION_LOCKED) == true
        val editText = TdFieldEditText(mainAct, controller, host, locked, tdField)
        
        // Accessibility
        host.getTitleView()?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        this.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        
        if (!locked) {
            setUpTextInputListeners(editText)
            // Deactivation resets status to DEFAULT and reruns async validation only when that
            // option is set.
            editText.onDeactivatedListener = DeactivatedListener {
                status = FieldStatus.DEFAULT
                if (tdField?.params?.contains(FORM_OPTION_ASYNC_VALIDATION) == true) {
                    revalidateAsync()
                }
            }
            // Clicking anywhere on the container enters the focused status, which runs
            // onFocusedStatus.
            this.setOnClickListener { status = FieldStatus.FOCUSED }
        }
        return editText
    }

    private fun createPickerIcon(): ImageView {
        val imageView = FieldViewFactory.createVisibleImage(context)
        imageView.setOnTouchListener { _, _ ->
            // Touching the icon focuses the field without consuming the event
            status = FieldStatus.FOCUSED
            false
        }
        return imageView
    }

    private fun hidePickerIcon() {
        pickerIcon.visibility = View.GONE
    }

    private fun showPickerIcon() {
        pickerIcon.visibility = View.VISIBLE
    }

    /**
     * Only the time-picker option brings the icon back; a calendar-only field leaves its
     * visibility unchanged.
     */
    fun showIconIfTimePicker() {
        if (tdField?.params?.contains(FORM_OPTION_TIME_PICKER) == true) {
            pickerIcon.visibility = View.VISIBLE
        }
    }

    override var onDeactivatedListener: DeactivatedListener?
        get() = textInputView.onDeactivatedListener
        set(listener) {
        textInputView.onDeactivatedListener = listener
        // Replacing the deactivation listener also counts as an item change for the item-changed
        // listener.
        itemChangedListener?.onItemChanged()
    }

    override var text: String
        get() = textInputView.text.toString()
        set(value) {
        textInputView.setText(value)
        // Each write triggers async validation and, unlike the card container, fires neither
        // listener.
        validateAsync()
    }

    override fun setRawFieldValue(value: String?) {
        // Null leaves the current text untouched.
        if (value != null) text = value
    }

    override fun setContainerEnabled(enabled: Boolean) {
        super.setContainerEnabled(enabled)
        textInputView.isEnabled = enabled
    }

    override fun setContainerFocusable(focusable: Boolean) {
        textInputView.isFocusable = focusable
    }

    override fun setContainerFocusableInTouchMode(focusableInTouchMode: Boolean) {
        textInputView.isFocusableInTouchMode = focusableInTouchMode
    }

    override fun setLoading(loading: Boolean) {
        spinner.visibility = if (loading) View.VISIBLE else View.GONE
        spinner.setSpinning(loading)
        // Spinner and picker icon share the slot: while loading, only the spinner shows.
        if (loading) hidePickerIcon() else showPickerIcon()
    }

    /**
     * The title is recoloured, and the host's transition begins before the error message is
     * hidden.
     */
    override fun onFocusedStatus() {
        // Set focused color
        host.getTitleView()?.setTextColor(COLOR_FOCUSED)

        host.beginTransition()
        host.hideErrorMessage()

        val calendarPicker = tdField?.params?.contains(FORM_OPTION_CALENDAR_PICKER) == true
        val timePicker = tdField?.params?.contains(FORM_OPTION_TIME_PICKER) == true

        // Calendar and time pickers take this branch and never set mIsPickerActive.
        if (calendarPicker || timePicker) {
            showIconIfTimePicker()
            editTextActionListener?.onAction()
            mainAct.refreshFormState()
        } else {
            editTextActionListener?.onAction()
            // Set before refreshFormState so the refresh sees the picker as active.
            mainAct.mIsPickerActive = true
            mainAct.refreshFormState()
        }
    }

    companion object {
        private const val FORM_OPTION_LOCKED = "TDFieldOptionLocked"
        private const val FORM_OPTION_ASYNC_VALIDATION = "TDFieldOptionAsyncValidation"
        private const val FORM_OPTION_CALENDAR_PICKER = "TDFieldOptionCalendarPicker"
        private const val FORM_OPTION_TIME_PICKER = "TDFieldOptionTimePicker"

        /**
         * Colour for the title text while the field is focused.
         */
        private const val COLOR_FOCUSED = -0xa9a8a9
    }
}
