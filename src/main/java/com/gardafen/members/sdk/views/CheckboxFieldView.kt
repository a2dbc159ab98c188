/*
 * Builds one selectable form row: a check mark or a round toggle followed by a label, driven by a
 * FieldOption and its field's params and layout. The init block sets spacing and focus, creates
 * the toggle, and either turns each link phrase in the label into a clickable span or makes the
 * whole row forward taps to the toggle. Toggle changes pass through one internal listener that
 * fans out to the public listener and the registered list, then clears error state once the toggle
 * reports itself valid. The private enabled flag gates clicks, touches, read-required agreements
 * and screen reader announcements, while setChecked changes the state without notifying anyone.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.ContextMenu
import android.view.Gravity
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SubMenu
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import colors.ColorProvider
import colors.ColorSet
import colors.ThemedColorManager
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.SdkCore as GardafenSdk
import com.gardafen.members.sdk.data.FieldLink
import com.gardafen.members.sdk.data.FieldOption
import format.ColorStrings
import app.forms.applyTypography
import app.ui.DimensionHelper.dpToPx
import app.resources.Dimens
import app.resources.Drawables
import app.screens.ScreenCallbacks
import theme.ColorRole
import app.typography.LabelStyles
import app.typography.TextTypography
import app.ui.ColorUtils as ColorResolver
import app.ui.ClickableSpanMovement as SpanTouchMovement

class CheckboxFieldView(
    colorManager: ColorProvider,
    private val formCheckboxContainer: CheckboxFieldView2,
    private val mainActivity: MainActivity,
    private val vc: ScreenCallbacks,
    private val fieldOption: FieldOption,
    private val mode: CheckboxMode
) : LinearLayout(mainActivity) {

    private val checkBox: CheckMarkButton

    private val label: TextView
    /**
     * Single external listener, called before any listener in checkedListeners.
     */
    var checkedChangeListener: CompoundButton.OnCheckedChangeListener? = null
    /**
     * While true, the internal toggle listener returns at once, so neither listener kind runs and
     * no error is cleared.
     */
    var disableCheckedChangeListener = false
    private val checkedListeners: MutableList<CompoundButton.OnCheckedChangeListener> = mutableListOf()
    /**
     * Kept separately from the View's own enabled state, because setEnabled below does not call
     * super; click, touch and announcement logic read only this flag.
     */
    private var enabled: Boolean = true
    private val textColor = Color.BLACK

    /**
     * Returning false leaves the menu item unconsumed, so the menu's normal handling continues
     * after the title is set.
     */
    private fun onLinkMenuItemClick(link: FieldLink, item: MenuItem?): Boolean {
        announceForAccessibility(GardafenSdk.sdkHelper.getLocalizedString("Loading"))
        vc.setTitle(link.url)
        return false
    }

    enum class CheckboxMode {
        MODE_CHECKBOX,
        MODE_RADIOBUTTON
    }

    init {
        val params = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )

        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL

        // set margins between checkboxes
        val marginResId = when {
            // Checked in order, so a divider param wins even when the text is blank; blank text
            // alone gets no spacing.
            fieldOption.field?.params?.contains("TDFieldOptionShowDividerBetweenItems") == true -> {
                Dimens.dividerItemSpacing
            }
            fieldOption.text.isNullOrBlank() -> {
                0
            }
            else -> {
                Dimens.itemSpacing
            }
        }

        // A zero resource id stands for "no margin" and must not be passed to
        // getDimensionPixelSize.
        params.bottomMargin = if (marginResId > 0) {
            resources.getDimensionPixelSize(marginResId)
        } else {
            0
        }
        layoutParams = params
        // Rows without text cannot take focus themselves.
        isFocusable = !fieldOption.text.isNullOrBlank()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            defaultFocusHighlightEnabled = true
        } else {
            setBackgroundResource(Drawables.focusBackground)
        }

        // Throws if the provider has no border color; the BorderColorSet built in create always
        // falls back to a fixed value for BORDER.
        val borderColor = colorManager.getColorString(ColorRole.BORDER)!!
        // Both kinds are held as CheckMarkButton, so the rest of the class treats a radio row
        // exactly like a checkbox row.
        checkBox = if (mode == CheckboxMode.MODE_CHECKBOX) {
            CheckMarkButton(mainActivity, borderColor, fieldOption.field.layout)
        } else {
            CircleToggleView(mainActivity, borderColor, fieldOption.field.layout)
        }
        checkBox.setChecked(fieldOption.selected)

        if (GardafenSdk.isFirstLaunch) {
            checkBox.contentDescription = "_CheckBoxFieldButton_FieldOption|${fieldOption.text}"
        }
        labelFor = checkBox.id
        addView(checkBox)
        label = TextView(
            mainActivity
        ).apply {
            layoutParams = MarginLayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
            setTextColor(textColor)
        }
        applyLabelStyle()
        addView(label)
        labelFor = label.id
        if (fieldOption.links.size > 0) {
            val ssb = SpannableStringBuilder(fieldOption.text)

            for (link in fieldOption.links) {
                if (link.string.isEmpty()) {
                    continue
                }
                if (!fieldOption.text.contains(link.string)) {
                    continue
                }
                val index = fieldOption.text.indexOf(link.string)
                val clickableSpan: ActivatableClickableSpan = object : ActivatableClickableSpan(textColor) {
                    override fun onClick(widget: View) {
                        // linksMenuOpen is set by onCreateContextMenu, so a long press that opens
                        // the links menu does not also follow a link.
                        if (!mainActivity.linksMenuOpen) {
                            // With a screen reader on and several links, a single tap cannot
                            // choose among them, so links are left to the context menu.
                            if (GardafenSdk.isScreenReaderEnabled() && fieldOption.links.size > 1) {
                                return
                            }
                            if (fieldOption.field != null &&
                                fieldOption.field.action != null &&
                                fieldOption.field.params.contains("TDFieldOptionIsAgreement")
                            ) {
                                vc.onAction(fieldOption.field.action, fieldOption.field)
                            } else {
                                vc.setTitle(link.url)
                            }
                        }
                    }
                }
                // Read-required agreements cannot be checked directly; checking runs the agreement action instead
                if (enabled && fieldOption.field != null &&
                    fieldOption.field.params.contains("TDFieldOptionIsAgreement") &&
                    fieldOption.field.params.contains("TDFieldOptionReadRequired") &&
                    (fieldOption.field.action != null)
                ) {
                    // Runs inside the loop, so it needs at least one usable link, and because
                    // enabled turns false here it registers the listener once. From then on any
                    // attempt to check is undone and the field's action runs instead; calling
                    // setEnabled(true) later lets checks stand.
                    enabled = false
                    addCheckedChangeListener { button, isChecked ->
                        if (enabled && isChecked) {
                            // Unchecking re-enters this listener with false, which only sets false
                            // again and starts no action.
                            button.isChecked = true
                        } else {
                            button.isChecked = false
                            if (!enabled && isChecked) {
                                fieldOption.field?.let {
                                    if (it.action != null && it.action.type != null) {
                                        vc.onAction(it.action, it)
                                    }
                                }
                            }
                        }
                    }
                }
                ssb.setSpan(clickableSpan, index, index + link.string.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            label.text = ssb
            label.movementMethod = SpanTouchMovement()
            labelFor = label.id
            labelFor = checkBox.id
            // Inside this SAM lambda callOnClick belongs to the row, not the toggle. In radio mode
            // a checked row ignores further clicks, so tapping cannot clear a radio choice.
            checkBox.setOnClickListener(OnClickListener {
                if (!enabled) return@OnClickListener
                if (mode == CheckboxMode.MODE_RADIOBUTTON) {
                    if (!isChecked) {
                        callOnClick()
                    }
                } else {
                    callOnClick()
                }
            })
        } else {
            label.text = fieldOption.text
            // Without links the whole row is the tap target and passes each tap on to the toggle,
            // with the same radio guard.
            setOnClickListener {
                if (!enabled) return@setOnClickListener
                if (mode == CheckboxMode.MODE_RADIOBUTTON) {
                    if (!isChecked) {
                        checkBox.performClick()
                    }
                } else {
                    checkBox.performClick()
                }
            }
        }

        // only add margin if label is not blank
        if (!label.text.isBlank()) {
            val paramsForLabel = label.layoutParams as MarginLayoutParams
            paramsForLabel.marginStart = dpToPx(8)
            label.layoutParams = paramsForLabel
        }
        // Only this listener is installed on the toggle; other listeners are reached through it.
        checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
            if (disableCheckedChangeListener) {
                return@setOnCheckedChangeListener
            }

            checkedChangeListener?.onCheckedChanged(buttonView, isChecked)
            // Indexing by position keeps registration order.
            for (i in 0 until checkedListeners.size) {
                checkedListeners[i].onCheckedChanged(buttonView, isChecked)
            }

            if (checkBox.isValid) {
                checkBox.setErrorStatus(false)
                mainActivity.clearErrorState()
            }
        }

        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    private fun requestLayoutDeferred() {
        requestLayout()
    }

    private fun applyLabelStyle() {
        // Typography comes from the field's layout data when there is any, else the regular label
        // style.
        val style = fieldOption.field?.layout?.let {
            TextTypography.fromData(it)
        } ?: LabelStyles.labelRegular

        label.applyTypography(style)
    }

    /**
     * Duplicates are judged by equals, so registering the same instance twice calls it only once.
     */
    fun addCheckedChangeListener(listener: CompoundButton.OnCheckedChangeListener) {
        if (!checkedListeners.contains(listener)) {
            checkedListeners.add(listener)
        }
    }

    fun removeFromContainer() {
        formCheckboxContainer.clearSelectedErrors(this)
    }

    /**
     * The links submenu is built only when a screen reader is on and links exist; the menu-open
     * announcement is made in every case.
     */
    override fun onCreateContextMenu(menu: ContextMenu) {
        if (GardafenSdk.isScreenReaderEnabled()) {
            if (fieldOption.links.size > 0) {
                mainActivity.linksMenuOpen = true // !dont proceed to open the URL after holding the touch on the button
                mainActivity.onLinksMenuOpened()

                menu.clear()
                val linksMenu: SubMenu = menu.addSubMenu("Links")
                for (link in fieldOption.links) {
                    // One reserved url value gets no menu item.
                    if (link.url == "http://bold") {
                        continue
                    }
                    val item = linksMenu.add(link.string)
                    item.setOnMenuItemClickListener { menuItem ->
                        onLinkMenuItemClick(link, menuItem)
                    }
                }
            }
        }
        super.onCreateContextMenu(menu)
        this.announceForAccessibility(GardafenSdk.sdkHelper.getLocalizedString("Menu Open"))
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Disabled rows and rows with links skip the pressed-color feedback and rely on default
        // touch handling, apart from clicking on release.
        if (!enabled || fieldOption.links.size > 0) {
            if (event.action == MotionEvent.ACTION_UP) callOnClick()
            return super.onTouchEvent(event)
        }

        // The label shows the pressed color while the finger is down or moving and returns to the
        // base color on every other action, such as release or cancel.
        val textColor = when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE ->
                ColorResolver.pressedColor(this.textColor)
            else ->
                this.textColor
        }
        label.setTextColor(textColor)
        if (event.action == MotionEvent.ACTION_UP) callOnClick()
        // Consumes every event so that release reaches this handler.
        return true
    }

    val isChecked: Boolean get() = checkBox.isChecked

    fun hasErrorStatus(): Boolean {
        return checkBox.isValid
    }

    val isOptionSelected: Boolean get() = isChecked

    override fun sendAccessibilityEvent(eventType: Int) {
        // Replaces the focus event with one spoken sentence, such as the label, then "checkbox",
        // "Checked." or "Not checked.", then the activate hint or "Not active."; other events go
        // to the default path.
        if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED && GardafenSdk.isScreenReaderEnabled() && !GardafenSdk.isFirstLaunch) {
            val announcement = StringBuilder()
            announcement.append(label.text)
            announcement.append(GardafenSdk.sdkHelper.getLocalizedString(", checkbox."))
            if (isChecked) {
                announcement.append(GardafenSdk.sdkHelper.getLocalizedString("Checked."))
            } else {
                announcement.append(GardafenSdk.sdkHelper.getLocalizedString("Not checked."))
            }
            announcement.append("\n")
            if (enabled) {
                announcement.append(GardafenSdk.sdkHelper.getLocalizedString("Double tap to activate."))
            } else {
                announcement.append(GardafenSdk.sdkHelper.getLocalizedString("Not active."))
            }
            announceForAccessibility(announcement.toString())
        } else {
            super.sendAccessibilityEvent(eventType)
        }
    }

    /**
     * Programmatic change: the guard flag hides it from all listeners, so no agreement action runs
     * and no error is cleared.
     */
    fun setChecked(isChecked: Boolean) {
        disableCheckedChangeListener = true
        checkBox.setChecked(isChecked)
        disableCheckedChangeListener = false
    }

    override fun setEnabled(enabled: Boolean) {
        checkBox.isEnabled = enabled
        isFocusable = enabled
        this.enabled = enabled
    }

    fun setErrorStatus(missingRequiredInput: Boolean) {
        checkBox.setErrorStatus(missingRequiredInput)
    }

    /**
     * The layout request is posted so that it runs after the current pass, once the new style and
     * descriptions are in place.
     */
    fun refresh() {
        applyLabelStyle()
        updateAccessibilityDescription()
        post { requestLayoutDeferred() }
    }

    fun updateAccessibilityDescription() {
        // Only agreement fields get these descriptions, and never while isFirstLaunch holds.
        if (!GardafenSdk.isFirstLaunch && fieldOption.field.params.contains("TDFieldOptionIsAgreement")) {
            label.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
            checkBox.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
            var text = fieldOption.text
            if (text != null && fieldOption.links != null && fieldOption.links.size > 0) {
                // A single link covering the whole text (case ignored) is spoken as a plain
                // activate hint; any other link set points to the links menu.
                text += if (fieldOption.links.size == 1 && fieldOption.links[0].string.equals(fieldOption.text, ignoreCase = true)) {
                    "." + " " + GardafenSdk.sdkHelper.getLocalizedString("Double tap to activate.")
                } else {
                    "." + " " + GardafenSdk.sdkHelper.getLocalizedString("Double tap and hold for links menu.")
                }
            }
            label.contentDescription = text
            checkBox.contentDescription = GardafenSdk.sdkHelper.getLocalizedString("%s Agreement.", label.text) + " " + GardafenSdk.sdkHelper.getLocalizedString("Double tap to activate.")
        }
    }

    companion object {
        fun create(
            formCheckboxContainer: CheckboxFieldView2,
            activity: MainActivity,
            controller: ScreenCallbacks,
            fieldOption: FieldOption,
            checkboxMode: CheckboxMode
        ): CheckboxFieldView {
            // The view's colors come from the field's color set, wrapped so that the border always
            // resolves to a value.
            val colorManager = BorderColorSet(ColorSet.fromDataObject(activity, fieldOption.field), activity)
            return CheckboxFieldView(colorManager, formCheckboxContainer, activity, controller, fieldOption, checkboxMode)
        }
    }

    // Color manager that falls back to a fixed border color
    private class BorderColorSet(colorSet: ColorSet, context: Context) : ThemedColorManager(colorSet, context) {
        /**
         * The shared defaults win; only when they give nothing does BORDER use the fixed color,
         * written as "0x" plus its hex form, while other roles go to the parent class.
         */
        override fun getColorString(colorName: ColorRole): String {
            var colorString = ColorProvider.DEFAULTS.resolveColorString(colorName, palette)
            if (colorString == null) {
                if (colorName === ColorRole.BORDER) colorString = "0x" + ColorStrings.toHex(-16752388) else colorString = super.getColorString(colorName)
            }
            return colorString
        }

        /**
         * Same order as getColorString, returning the fixed int for BORDER.
         */
        override fun getColor(colorName: ColorRole): Int {
            return ColorProvider.DEFAULTS.resolveColor(this.context, colorName, this.palette)
                ?: when (colorName) {
                ColorRole.BORDER -> -16752388
                else -> super.getColor(colorName)
            }
        }
    }
}
