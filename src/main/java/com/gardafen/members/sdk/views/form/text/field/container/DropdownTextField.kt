/*
 * Builds a dropdown form field from a FormField's options and keeps the chosen index, the options'
 * selected flags and the spinner's position in step. During construction the property initializers
 * create the side container, icons and spinner in that order, then the init block fills the item
 * list, picks a first selection and lays out the icon, the dropdown and the status container left
 * to right. Later selections from the user arrive through the spinner's item-selected callback,
 * which records the index and notifies the listeners and the controller. selectedOption and
 * dropDownItems are the state that all the other members read from.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.gardafen.members.sdk.MainActivity as MainActivity2
import com.gardafen.members.sdk.SdkCore as GardafenSdk
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.FieldOption as Option
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.views.DropDownSelectedListener
import com.gardafen.members.sdk.views.DropdownSpinner
import com.gardafen.members.sdk.views.TdFieldView
import com.gardafen.members.sdk.views.spinner.ProgressSpinner
import app.navigation.FormController
import app.form.fields.FieldViewFactory
import app.form.fields.checkContainerAndField
import app.resources.Dimens
import app.resources.LayoutIds
import app.ui.TdLog.debug

class DropdownTextField constructor(
    mainAct: MainActivity2,
    private val host: TdFieldView,
    controller: FormController?,
    tdField: FormField,
) :
    FormFieldView(tdField, mainAct, controller), FormItemEvents {

    override var dropDownSelectedListener: DropDownSelectedListener? = null
    override var itemChangedListener: FormItemEvents.ItemChangedListener? = null

    /**
     * The same listener instance is attached to the status container and the host, so a tap on
     * either one opens the spinner.
     */
    private val clickListener: View.OnClickListener = DropdownClickListener(tdField, this)
    /**
     * Holds an index into tdField.options; -1 means nothing has been chosen, and getRawText then
     * falls back to the displayed text.
     */
    var selectedOption = -1
    var dropDownItems = ArrayList<String>()

    // Override custom getters for extra elements and create an options list
    override val statusContainer: ViewGroup =
        FieldViewFactory.createSideContainer(mainAct, resources)
    override val leftIcon: ImageView = FieldViewFactory.createLinearIcon(context)
    override val spinner: ProgressSpinner = FieldViewFactory.createProgressSpinner(context)
    /**
     * Must stay after statusContainer, because createLockedIcon attaches the click listener to
     * that container while this property is still being initialized.
     */
    override val downArrow: ImageView = createLockedIcon()
    override val dropDown: DropdownSpinner = DropdownSpinner(mainAct, 1, tdField)

    init {
        // dropDown is already built at this point, so the items, the adapter and the listeners can
        // be set up before the views are added below.
        setDropdownSelector(createSpinnerEventsListener())
        host.getTitleView()?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        statusContainer.addView(spinner)
        statusContainer.addView(downArrow)
        statusContainer.addView(lockedIcon)
        addAsyncIcons(statusContainer)
        // The explicit indices fix the row order: icon first, then the dropdown, then the status
        // container.
        addView(leftIcon, 0)
        addView(dropDown, 1)
        addView(statusContainer, 2)
        applyViewOnlyOption()
        validateIfEligible()
        checkContainerAndField(tdField)
    }

    private fun createLockedIcon(): ImageView {
        val lockedIcon = FieldViewFactory.createNonFocusableIcon(context)
        // When the field is view-only or locked, the icon is hidden and no click listener is
        // added, so the container cannot open the dropdown.
        val viewOnly = tdField?.params?.contains("TDFieldOptionViewOnly") == true
        val locked = tdField?.params?.contains("TDFieldOptionLocked") == true

        if (viewOnly || locked) {
            lockedIcon.visibility = View.GONE
        } else {
            statusContainer.setOnClickListener(clickListener)
        }

        labelFor = lockedIcon.id

        return lockedIcon
    }

    private fun createSpinnerEventsListener(): DropdownSpinner.OnSpinnerEventsListener =
        object : DropdownSpinner.OnSpinnerEventsListener {
            override fun onSpinnerClosed() {
                // Remove the highlight when in touch mode
                if (dropDown.isInTouchMode) {
                    setHighlighted(false)
                }

                // The announcement is posted 100 ms later and reads text at that moment, so it
                // speaks about the selection the spinner holds after it closed rather than before.
                mainAct.getMainHandler().postDelayed({
                    if (this@DropdownTextField.text.isNotEmpty()) {
                        /* Set Dropdown Close feedback for Accessibility */
                        dropDown.announceForAccessibility(
                            "${GardafenSdk.sdkHelper.getLocalizedString("Option selected.")} ${GardafenSdk.sdkHelper.getLocalizedString("Dropdown Closed.")}"
                        )
                    } else {
                        /* Set the Dropdown Close feedback for Accessibility */
                        dropDown.announceForAccessibility(
                            "${GardafenSdk.sdkHelper.getLocalizedString("Nothing selected.")} ${GardafenSdk.sdkHelper.getLocalizedString("Dropdown Closed.")}"
                        )
                    }
                }, 100)
            }

            override fun onSpinnerOpened() {
                // Make the title darker
                host.getTitleView()?.setTextColor(0xFF565757.toInt())
                setHighlighted(true)
                // Opening the list clears any error shown on the host, and the keyboard is hidden
                // so it does not cover the popup.
                host.hideErrorMessage()
                downArrow.visibility = View.VISIBLE
                FieldUtils.hideKeyboard(mainAct)

                /* Set events and feedback for Accessibility */
                dropDown.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
                /* Set the Dropdown Open feedback for Accessibility */
                dropDown.announceForAccessibility(GardafenSdk.sdkHelper.getLocalizedString("Dropdown Open"))
            }
        }

    /**
     * Used by getRawText to decide between the option's value and its display text; it is true
     * only when an index is chosen and that option carries a non-empty value.
     */
    private val shouldReturnDropDownFieldValue: Boolean
        get() =
            selectedOption != -1 &&
                    tdField.options.size > 0 &&
                    tdField.options.size >= selectedOption &&
                    tdField.options[selectedOption].value.isNotEmpty()

    private fun setDropdownSelector(spinnerEventsListener: DropdownSpinner.OnSpinnerEventsListener) {
        // Add the items to the spinner and select if marked as such
        var selectedItemFound = false
        // Any option flagged as selected wins, and the last flagged one wins if several are
        // flagged. For example, with A, B (selected) and C, selectedOption becomes 1 and the text
        // is B.
        for (pos in tdField.options.indices) {
            val option = tdField.options[pos]
            dropDownItems.add(option.text)
            if (option.selected) {
                selectedOption = pos
                text = option.text
                selectedItemFound = true
            }
        }

        // A single option with non-empty text is chosen even when it is not flagged. With several
        // options and none flagged, index 0 is used.
        if (tdField.options.size == 1) {
            val option = tdField.options[0]
            if (option.text.isNotEmpty()) {
                selectedOption = 0
                text = option.text
            }
        } else if (tdField.options.size > 1 && !selectedItemFound) {
            selectedOption = 0
            text = tdField.options[0].text
        }

        // Exclude the dropdown from autofill and disable the default focus highlight
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            dropDown.importantForAutofill =
                View.IMPORTANT_FOR_AUTOFILL_NO
            dropDown.defaultFocusHighlightEnabled = false
        }

        // Move the click listener to the TdFieldView
        host.setClickListener(clickListener)
        dropDown.setBackgroundColor(Color.TRANSPARENT)
        dropDown.setSpinnerEventsListener(spinnerEventsListener)
        dropDown.onFocusChangeListener = View.OnFocusChangeListener { v: View, hasFocus: Boolean ->
            // Hide the keyboard
            FieldUtils.hideKeyboard(mainAct)
            if (hasFocus) {
                if (!v.isInTouchMode) {
                    setHighlighted(true)
                }
            } else {
                setHighlighted(false)
            }
        }

        // Fill the remaining width at a fixed height
        val params = LinearLayout.LayoutParams(
            0, mainAct.resources.getDimensionPixelSize(Dimens.dropdownHeight)
        )
        params.gravity = Gravity.CENTER_VERTICAL
        params.weight = 1f
        dropDown.layoutParams = params

        val layout = LayoutIds.dropdownItem
        val dropDownLayout = LayoutIds.dropdownListItem
        // Set the adapter; empty items are disabled
        val adapter = DropdownAdapter(mainAct, layout, dropDownItems)
        adapter.setDropDownViewResource(dropDownLayout)
        dropDown.adapter = adapter
        // The earlier text assignments ran before the spinner had an adapter, so the chosen index
        // is applied here again.
        if (selectedOption != -1) {
            dropDown.setSelection(selectedOption)
        }

        // Set the listener and we're off
        if (tdField.options.size > 0) {
            // The selection callback is attached only when there are options, so an empty dropdown
            // never notifies the listeners or the controller.
            dropDown.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    pos: Int,
                    id: Long
                ) {
                    // The order is: record the index, sync the spinner, notify the item and
                    // dropdown listeners, tell the controller, then reset the status to DEFAULT,
                    // which also drops the focus highlight.
                    selectedOption = pos
                    val fieldText = dropDownItems[pos]
                    setTextValue(fieldText)

                    // Set the dropdown as a content description for accessibility
                    if (TextUtils.isEmpty(fieldText)) view?.contentDescription =
                        GardafenSdk.sdkHelper.getLocalizedString("No option selected");
                    if (itemChangedListener != null) {
                        itemChangedListener!!.onItemChanged()
                    }
                    if (dropDownSelectedListener != null) {
                        dropDownSelectedListener!!.onDropDownSelected(pos)
                    }
                    controller?.onDropdownItemSelected(host, fieldText, pos)
                    status = FieldContainer.FieldStatus.DEFAULT
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }

        // Set locked status
        val locked = tdField?.params?.contains("TDFieldOptionLocked") == true
        val viewOnly = tdField?.params?.contains("TDFieldOptionViewOnly") == true
        // Set the enabled status
        dropDown.isEnabled = !(locked || viewOnly)

        dropDown.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES

        // For these two field names the host click is replaced, so a tap opens the list only while
        // a screen reader is on. Without a screen reader, the host tap does nothing.
        if (tdField.name.equals("alternative_to_gardafen", ignoreCase = true) ||
            tdField.name.equals("caseType", ignoreCase = true)
        ) {
            host.setClickListener {
                if (GardafenSdk.isScreenReaderEnabled()) {
                    dropDown.performClick()
                }
            }
        }
    }

    private fun setHighlighted(highlighted: Boolean) {
        status = if (highlighted) FieldContainer.FieldStatus.FOCUSED else FieldContainer.FieldStatus.DEFAULT
    }

    override fun hideDropdown() {
        if (dropDown.hasBeenOpened()) {
            dropDown.dismissDropdown()
        }
    }

    /**
     * The getter maps the spinner's position to its item string and returns "" when the position
     * is outside the list. The setter notifies itemChangedListener even when the value matches no
     * item; an unknown value leaves the selection as it was, and with duplicate texts the first
     * match is used.
     */
    override var text: String
        get() = dropDownItems.getOrNull(dropDown.selectedItemPosition) ?: ""
        set(value) {
            itemChangedListener?.onItemChanged()
            val pos: Int = dropDownItems.indexOfFirst { value == it }
            if (pos != -1) {
                dropDown.setSelection(pos)
            }
        }

    /**
     * Does the same as the text setter but without notifying itemChangedListener, so the selection
     * callback does not raise a second change event.
     */
    fun setTextValue(selection: String) {
        if (dropDownItems.contains(selection)) {
            dropDown.setSelection(dropDownItems.indexOf(selection))
        }
    }

    /**
     * Makes the option at index the only one flagged as selected and moves the spinner there with
     * animation. An index at or past the option count is ignored.
     */
    override fun setDropdownSelection(index: Int) {
        if (tdField.options != null && index < tdField.options.size) {
            val item = tdField.options[index]
            if (item != null) {
                val fieldOptions: List<Option> = tdField.options
                fieldOptions.forEachIndexed { position, option ->
                    if (position == index) {
                        option.selected = true
                        selectedOption = index
                        text = item.text
                    } else {
                        option.selected = false
                    }
                }

                dropDown.setSelection(index, true)
            }
        }
    }

    /**
     * Matches an option by value first and then by text, and the last match wins. For example,
     * with options ("1","One") and ("","Two"), the input "Two" selects index 1. With no match,
     * selectedOption keeps any earlier index, which is then applied again.
     */
    override fun setRawFieldValue(fieldValue: String?) {
        tdField.options.forEachIndexed { pos, option ->

            val value = option.value
            val text = option.text
            if ((!value.isNullOrEmpty()) && (value == fieldValue)) {
                selectedOption = pos
            } else if (!(text.isNullOrEmpty()) && (text == fieldValue)) {
                selectedOption = pos
            }
        }

        if (selectedOption != -1) {
            setDropdownSelection(selectedOption)
        }
    }

    /**
     * For an option with value "1" and text "One", this returns "1". When there is no selection or
     * no value, it returns the displayed text.
     */
    override fun getRawText(): String {
        return if (shouldReturnDropDownFieldValue) {
            tdField.options[selectedOption].value
        } else {
            text
        }
    }

    override fun setLoading(visible: Boolean) {
        // Hiding the spinner with GONE removes its space from the status container as well as
        // stopping the animation.
        spinner.visibility = if (visible) View.VISIBLE else View.GONE
        spinner.setSpinning(visible)
    }

    /**
     * Runs only when the list has been opened at least once; it drops focus and fires the closed
     * event so the close handling above takes place.
     */
    override fun onDefaultStatus() {
        if (dropDown.hasBeenOpened()) {
            dropDown.clearFocus()
            dropDown.performClosedEvent()
        }
    }

    override fun onDisabledStatus() {
        super.onDisabledStatus()
        // The arrow stays visible in the disabled state, after the base class has handled that
        // state.
        downArrow.visibility = View.VISIBLE
    }

    override fun setContainerEnabled(enabled: Boolean) {
        super.setContainerEnabled(enabled)
        dropDown.isEnabled = enabled
    }

    override fun setContainerFocusable(focusable: Boolean) {
        dropDown.isFocusable = focusable
    }

    override fun setContainerFocusableInTouchMode(focusable: Boolean) {
        dropDown.isFocusable = focusable
    }

    override fun onFocusedStatus() {
        dropDown.requestFocus()
    }

    /**
     * Small classes for actions on dropdowns
     */
    class DropdownClickListener internal constructor(
        private val tdField: FormField,
        private val owner: DropdownTextField
    ) :
        View.OnClickListener {
        /**
         * Any view using this listener opens the spinner through performClick, so the host and
         * status-container taps behave the same way.
         */
        override fun onClick(v: View) {
            debug(this, "Field clicked " + tdField.name)
            owner.dropDown.performClick()
        }
    }

    class DropdownAdapter(
        context: Context,
        xmlResourceId: Int,
        items: ArrayList<String>
    ) :
        ArrayAdapter<String>(context, xmlResourceId, items) {

        /**
         * Empty strings are shown but cannot be picked. For example, with items "", "Red", only
         * "Red" is enabled.
         */
        override fun isEnabled(position: Int): Boolean {
            val option: String? = getItem(position)
            return option != null && option.isNotEmpty()
        }

        override fun getDropDownView(
            position: Int,
            convertView: View?,
            parent: ViewGroup
        ): View {
            val view = super.getDropDownView(position, convertView, parent)
            // Only the first row gets the localized "No option selected" description, and only
            // when its text is empty, so a screen reader has something to speak for the blank
            // placeholder.
            if (position == 0) {
                if (view is TextView) {
                    if (TextUtils.isEmpty(view.text)) {
                        view.contentDescription = GardafenSdk.sdkHelper.getLocalizedString("No option selected")
                    }
                }
            }
            return view
        }
    }
}
