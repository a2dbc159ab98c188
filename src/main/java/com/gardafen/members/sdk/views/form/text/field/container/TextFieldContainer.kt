/*
 * Builds a single-line text field from a FormField's params and is the container for the field's
 * input view, left icon and status views (clear button, async icons, locked icon). Property
 * initializers run first: the status container, the optional clear button and the input view. The
 * init block then attaches these views and applies the view-only, validation and field checks.
 * Focusing calls activateEditing. Deactivation resets the status, may revalidate asynchronously,
 * and forwards to the container's own listener. The text getter strips a localized location suffix
 * for search fields. The setter applies only values found in the drop-down list.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import com.gardafen.members.sdk.SdkCore
import android.annotation.SuppressLint
import android.graphics.Color
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.DropDownTextInput
import com.gardafen.members.sdk.views.TdFieldView
import com.gardafen.members.sdk.views.form.text.field.container.FieldCallbacks.DeactivatedListener
import com.gardafen.members.sdk.views.form.text.field.container.FieldCallbacks.EditTextActionListener
import com.gardafen.members.sdk.views.form.text.field.container.FieldContainer.FieldStatus
import com.gardafen.members.sdk.views.form.text.field.container.FormItemEvents.ItemChangedListener
import app.resources.Dimens
import app.form.fields.FieldViewFactory
import app.form.fields.checkContainerAndField
import app.forms.TextValueFormatter
import app.forms.setTypography
import app.navigation.FormController
import app.typography.LabelStyles
import app.ui.ColorUtils as ColorResolver

/**
 * FieldContainer implementation for single-line text input fields.
 *
 * Uses a [DropDownTextInput] as the actual text entry view.
 */
class TextFieldContainer(
    mainAct: MainActivity,
    private val host: TdFieldView,
    formController: FormController?,
    tdField: FormField,
) : BaseTextInputField(tdField, mainAct, formController) {

    override val statusContainer: ViewGroup = FieldViewFactory.createSideContainer(mainAct, resources)
    /**
     * Created only when params contain the clear-input option. Otherwise it is null, so every
     * later use goes through a safe call.
     */
    override val closeButton: ImageView? = if (
        tdField.params?.contains("TDFieldOptionIconClearInput") == true
    ) {
        createPasswordToggle()
    } else {
        null
    }

    /**
     * Declared after statusContainer and closeButton, so those are already set when
     * createTextInputView runs.
     */
    override val textInputView: DropDownTextInput = createTextInputView()
    override val leftIcon: ImageView = FieldViewFactory.createLinearIcon(context)

    /**
     * Views are attached in this order: input, left icon, then the status container last, after
     * its children are filled.
     */
    init {
        addView(textInputView)
        addView(leftIcon)
        if (closeButton != null) {
            statusContainer.addView(closeButton)
        }
        addAsyncIcons(statusContainer)

        statusContainer.addView(lockedIcon)
        addView(statusContainer)

        // Runs only after every view is attached, so view-only handling and validation see the
        // finished hierarchy.
        applyViewOnlyOption()
        validateIfEligible()
        checkContainerAndField(tdField)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun createTextInputView(): DropDownTextInput {
        return DropDownTextInput(mainAct, controller, tdField, host).apply {
            setTextColor(0xFF181919.toInt())
            setHintTextColor(0xFF919393.toInt())
            setTypography(LabelStyles.labelRegular)

            host.getTitleView()?.importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_NO

            // Calendar and time pickers both replace the hint colour set just above with the named
            // dark gray.
            if (tdField?.params?.contains("TDFieldOptionCalendarPicker") == true) {
                setHintTextColor(ColorResolver.resolveNamedColor(mainAct, "darkGray"))
            } else if (tdField?.params?.contains("TDFieldOptionTimePicker") == true) {
                setHintTextColor(ColorResolver.resolveNamedColor(mainAct, "darkGray"))
            }

            // The cursor stays hidden until activateEditing turns it on.
            isCursorVisible = false
            isSingleLine = true
            setBackgroundColor(Color.TRANSPARENT)

            if (tdField?.params?.contains("TDFieldOptionAutoCorrectNone") == true) {
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            }

            // Zero width with weight 1 lets the input take the space left over by the icon and
            // status views.
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT
            ).apply {
                weight = 1f
            }
            val pad = resources.getDimensionPixelSize(Dimens.fieldPadding)
            setPadding(pad, 0, pad, 0)

            // A locked or view-only field is disabled and gets no input listeners, so it never
            // fires editing or deactivation callbacks.
            val locked = tdField?.params?.contains("TDFieldOptionLocked") == true
            val viewOnly = tdField?.params?.contains("TDFieldOptionViewOnly") == true
            val disabled = locked || viewOnly

            if (disabled) {
                setActivated(false)
                isEnabled = false
            } else {
                setUpTextInputListeners(this)
                // On deactivation, the status goes back to DEFAULT. Async fields are revalidated.
                // The event is then passed to the container's listener, if one is set.
                onDeactivatedListener = DeactivatedListener {
                    this@TextFieldContainer.status = FieldStatus.DEFAULT

                    if (tdField?.params?.contains("TDFieldOptionAsyncValidation") == true) {
                        revalidateAsync()
                    }

                    this@TextFieldContainer.onDeactivatedListener?.onDeactivated()
                }
            }

            // The placeholder is written as real text, not as a hint. Null or empty placeholders
            // are skipped.
            tdField?.placeholder?.takeIf { it.isNotEmpty() }?.let { setText(it) }
            // The watcher is added after the placeholder is set, so that initial setText does not
            // reach it.
            addTextChangedListener(textWatcher)
            this@TextFieldContainer.setLabelFor(this@apply.id)
        }
    }

    private fun activateEditing() {
        host.getTitleView()?.setTextColor(0xFF565757.toInt())

        host.beginTransition()
        host.hideErrorMessage()
        textInputView.setCursorVisible(true)

        // The clear button appears only if the normalized text is non-empty.
        if (TextValueFormatter.normalize(textInputView.text).isNotEmpty()) {
            showCloseButton()
        }

        editTextActionListener?.onAction()
        mainAct.isEditing = true
        mainAct.refreshFormState()
    }

    override var text: String
        get() {
            val value = textInputView.text.toString()
            // For search fields, every case-sensitive occurrence of a space plus the localized
            // current_location string is removed. If the localized string is "Current location",
            // then "Park Ave Current location" becomes "Park Ave".
            val isSearch = tdField?.params?.contains("TDFieldOptionSearch") == true
            return if (isSearch && value.isNotEmpty()) {
                value.replace(
                    " ${SdkCore.sdkHelper.getLocalizedString("current_location")}",
                    "",
                    false
                )
            } else {
                value
            }
        }
        set(value) {
            // Only values from the drop-down list are applied to the input
            if (textInputView.dropDownItems?.contains(value) == true) {
                textInputView.setText(value)
            }

            // This runs whether or not the value was applied. The change listener and
            // hideErrorMessage also fire for values that were rejected.
            if (value.isEmpty()) {
                closeButton?.visibility = View.GONE
            }

            itemChangedListener?.onItemChanged()
            hideErrorMessage()
        }

    /**
     * A null value is ignored, leaving the text unchanged.
     */
    override fun setRawFieldValue(s: String?) {
        s?.let { text = it }
    }

    override fun onFocusedStatus() {
        activateEditing()
        textInputView.requestFocus()
        textInputView.setSelection(text.length)

        if (text.isNotEmpty()) {
            closeButton?.visibility = View.VISIBLE
        }
    }

    override fun onDefaultStatus() {
        closeButton?.visibility = View.GONE
    }

    override fun setContainerEnabled(enabled: Boolean) {
        super.setContainerEnabled(enabled)
        textInputView.isEnabled = enabled
    }

    /**
     * Only the inner input's focusability changes, not the container's.
     */
    override fun setContainerFocusable(focusable: Boolean) {
        textInputView.isFocusable = focusable
    }

    override fun setContainerFocusableInTouchMode(focusable: Boolean) {
        textInputView.isFocusableInTouchMode = focusable
    }

    override var editTextActionListener: EditTextActionListener? = null

    override var itemChangedListener: ItemChangedListener? = null

    override var onDeactivatedListener: DeactivatedListener? = null
}
