/*
 * A form field container that holds a date: it shows an edit text, a left icon and a side
 * container with a picker icon, a locked icon and async icons. Behaviour depends on option strings
 * in tdField.params. A locked field gets no input listeners and no click handling, and a calendar
 * option decides whether the picker icon is made visible. Touching the icon or clicking the
 * container moves the field to FOCUSED, and deactivating the edit text moves it back to DEFAULT.
 * getRawText builds its value from selectedDate, not from the typed text.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.field.FormFieldEditText as TdFieldEditText
import app.form.fields.FieldViewFactory
import app.form.fields.checkContainerAndField
import app.navigation.FormController as ChatController
import com.gardafen.members.sdk.MainActivity as MainActivity2
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.FieldEditText
import com.gardafen.members.sdk.views.TdFieldView
import java.util.Date
import org.joda.time.format.DateTimeFormat

class DateTimeField internal constructor(mainAct: MainActivity2,
                                         private val host: TdFieldView,
                                         controller: ChatController?,
                                         tdField: FormField) : BaseTextInputField(tdField, mainAct, controller), DateFieldContract {
    override var editTextActionListener: FieldCallbacks.EditTextActionListener? = null
    override var onDeactivatedListener: FieldCallbacks.DeactivatedListener? = null
    override var itemChangedListener: FormItemEvents.ItemChangedListener? = null
    override var selectedDate: Date? = null
    /**
     * Holds the trailing icons; the init block fills it after the input and left icon are added.
     */
    override val statusContainer: ViewGroup = FieldViewFactory.createSideContainer(mainAct, resources)

    // region Views
    override val textInputView: FieldEditText = createDateTextInput()
    private val calendarIcon = createPickerIcon()
    override val leftIcon = FieldViewFactory.createLinearIcon(context)
    override val closeButton: View? = null
    // endregion Views

    // region Behavior
    override var text: String
            get() {
                return textInputView.text.toString()
            }
            set(text){
                // Writing text notifies itemChangedListener but, unlike TextInputField2, starts no
                // validation.
                textInputView.setText(text)
                itemChangedListener?.onItemChanged()
            }

    // endregion Behavior

    init {
        // Child order sets the layout order: input, left icon, then the side container last.
        addView(textInputView)
        addView(leftIcon)
        statusContainer.addView(calendarIcon)
        statusContainer.addView(lockedIcon)
        addAsyncIcons(statusContainer)
        addView(statusContainer)

        applyViewOnlyOption()
        validateIfEligible()
        checkContainerAndField(tdField)
    }

    /**
     * The touch listener returns false, so the event is not consumed and the icon's normal touch
     * and click handling still runs after the status change.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun createPickerIcon(): ImageView {
        val icon: ImageView = FieldViewFactory.createCenteredImage(context)
        icon.setOnTouchListener() { v: View, motionEvent: MotionEvent ->
            status = FieldContainer.FieldStatus.FOCUSED
            false
        }
        // Makes this container the accessibility label for the picker icon.
        setLabelFor(icon.id)
        return icon
    }

    private fun createDateTextInput(): FieldEditText {
        // A locked field is one whose params contain the locked option; it decides below whether
        // any listeners are attached.
        val locked = tdField?.params?.contains("TDFieldOptionLocked") == true

        val editText = TdFieldEditText(mainAct, controller, host, locked, tdField)
        // Both the host's title view and this container are hidden from accessibility, leaving the
        // edit text as the element that is announced.
        host.getTitleView()?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)

        if (!locked) {
            setUpTextInputListeners(editText)

            editText.onDeactivatedListener = FieldCallbacks.DeactivatedListener { onTextInputDeactivated(this) }

            // This runs while textInputView is being initialised, so the click listener is set on
            // the container itself; a locked field gets none and clicking it does nothing here.
            setOnClickListener { onPickerClicked(this) }
        }

        return editText
    }

    /**
     * Resets the status to DEFAULT and, only when the async-validation option is present, asks for
     * async revalidation.
     */
    private fun onTextInputDeactivated(field: DateTimeField) {
        field.status = FieldContainer.FieldStatus.DEFAULT
        val async = field.tdField?.params?.contains("TDFieldOptionAsyncValidation") == true
        if (async) field.revalidateAsync()
    }

    private fun onPickerClicked(@Suppress("UNUSED_PARAMETER") field: DateTimeField) {
        status = FieldContainer.FieldStatus.FOCUSED
    }

    private fun hasCalendarOption() : Boolean = tdField?.params?.contains("TDFieldOptionCalendarPicker") == true
    private fun hasTimePickerOption() : Boolean = tdField?.params?.contains("TDFieldOptionTimePicker") == true

    /**
     * Returns null when no date is selected; otherwise the weekday abbreviation, a space, then the
     * medium-style date, both printed by Joda from the date's millisecond value.
     */
    override fun getRawText(): String? =
        selectedDate?.let { date ->
            val day = date.time.let { DateTimeFormat.forPattern("EEE").print(it) }
            val time = date.time.let { DateTimeFormat.mediumDate().print(it) }
            day + " " + time
        }

    /**
     * Only ever makes the icon visible; nothing in this class hides it again.
     */
    private fun showCalendarIcon() {
        if (hasCalendarOption()) {
            calendarIcon.visibility = View.VISIBLE
        }
    }

    /**
     * A null value is ignored and leaves the current text unchanged.
     */
    override fun setRawFieldValue(value: String?) {
            if (value != null) {
                text = value
            }
    }

    override fun onDefaultStatus() {
        textInputView.clearFocus()
    }

    override fun onDisabledStatus() {
        super.onDisabledStatus()
        showCalendarIcon()
    }


    /**
     * Both branches call the action listener and refresh the form state, but only a field without
     * a calendar or time-picker option sets hasActiveField to true.
     */
    override fun onFocusedStatus() {
            host.getTitleView()?.setTextColor(0xFF565757.toInt())
            host.beginTransition()
            host.hideErrorMessage()
            if (hasCalendarOption() || hasTimePickerOption()) {
                showCalendarIcon()
                editTextActionListener?.onAction()
                mainAct.refreshFormState()
            } else {
                editTextActionListener?.onAction()
                mainAct.hasActiveField = true
                mainAct.refreshFormState()
            }
    }


    override fun setContainerEnabled(enabled: Boolean) {
        super.setContainerEnabled(enabled)
        textInputView.isEnabled = enabled
    }

    /**
     * Only the edit text changes focusability; unlike setContainerEnabled, the base class is not
     * called.
     */
    override fun setContainerFocusable(focusable: Boolean) {
        textInputView.isFocusable = focusable
    }

    override fun setContainerFocusableInTouchMode(focusable: Boolean) {
        textInputView.isFocusableInTouchMode = focusable
    }

}
