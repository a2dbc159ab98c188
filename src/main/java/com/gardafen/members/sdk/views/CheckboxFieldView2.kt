/*
 * Renders a form field's options as a vertical or horizontal group of checkboxes, with an optional
 * title, dividers and an error label, and reports their state back to the form. The constructor
 * builds every child view from the field's options and params flags, keeping each option's
 * checkbox both in its option's view slot and in the checkboxes map keyed by option name.
 * Validation, error text and value serialization all read those checkboxes, and external property
 * updates and setFieldValue change them through setOptionChecked. Error display is two-step:
 * setErrorMessage stores the text and a later setErrorStatus shows it while flagging unchecked
 * boxes.
 */
package com.gardafen.members.sdk.views

import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.SdkCore as GardafenSdk
import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.views.CheckboxFieldView as CheckBoxFieldButton
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView
import app.ui.DimensionHelper.dpToPx
import app.forms.setFlagged
import app.forms.setTypography
import app.forms.tintCompoundDrawables
import formkit.FieldBinding
import app.ui.FormFieldView as FieldView
import app.ui.FieldErrorDisplay as FormErrorProvider
import app.ui.findParentGroup
import app.ui.TdLog.error as logJsonError
import app.fieldstate.PropertyAware
import org.json.JSONArray
import org.json.JSONObject
import field.FieldProperty
import app.resources.ColorRes
import app.resources.Dimens
import app.resources.Drawables
import app.resources.Ids
import app.screens.ScreenCallbacks
import app.typography.FieldRenderer
import app.typography.LabelStyles
import kotlin.reflect.KClass

/**
 * createCheckbox is open and runs from init, so a subclass override executes during this
 * constructor, before the subclass's own properties are initialized.
 */
@Suppress("LeakingThis")
open class CheckboxFieldView2(
    protected val activity: MainActivity,
    override val field: FormField,
    protected val controller: ScreenCallbacks
) : LinearLayout(activity), FieldView, PropertyAware, FormErrorProvider {
    /**
     * Written only by setErrorStatus; isValid and hasError both return it as is.
     */
    private var errorStatus: Boolean = false

    /**
     * Holds the checkbox of the last option in field order; agreements read their "accepted" state
     * from it.
     */
    private var lastCheckbox: CheckBoxFieldButton? = null

    /**
     * Stays null when the title is blank or hidden, so every use goes through a safe call.
     */
    private var titleView: FormTextLabelTextView? = null

    private var errorView: AppCompatTextView? = null
    /**
     * Kept until the next setErrorStatus call, which is the only place it reaches the error label.
     */
    private var errorMessage: String? = null

    init {
        FieldBinding(field)
    }

    /**
     * Insertion order follows field.options; two options with the same name leave only the later
     * checkbox here, though each option keeps its own view.
     */
    val checkboxes: MutableMap<String, CheckBoxFieldButton> = LinkedHashMap()

    /**
     * Equals this in vertical mode, so checkboxes and separators share one parent;
     * createLayoutContainer swaps in a nested row before the checkboxes are created.
     */
    private var container: ViewGroup = this

    private val horizontalLayout = field.params?.contains("TDFieldOptionHorizontalLayout") == true

    /**
     * The lookup result, null included, is cached on first use, so a first call before the view
     * has a parent turns off transitions for this view's lifetime.
     */
    private val sceneRootForTransition: ViewGroup? by lazy {
        findParentGroup(Ids.transitionRoot)
            ?: (parent as? ViewGroup)
    }

    /**
     * An agreement marked optional is handled like an optional plain field in validation, error
     * text and title.
     */
    private val isAgreement: Boolean = field.params?.contains("TDFieldOptionIsAgreement") == true
            && field.params?.contains("TDFieldOptionIsOptional") != true

    /**
     * This block depends on the property initializers above having run, since it uses checkboxes,
     * container and horizontalLayout.
     */
    init {
        field.view = this
        this.orientation = VERTICAL
        this.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES

        // The child order is this divider, the title, the options or their row container, then the
        // error label.
        addBottomDivider()
        addTitleLabel()

        if (horizontalLayout) {
            createLayoutContainer()
        }

        createCheckboxes()
        createErrorLabel()
        LinkedHashMap<String, Any>()
    }

    /**
     * For an agreement with a null or empty title the localized "Required agreement" is used;
     * otherwise a null title falls back to the field name, while an empty non-agreement title
     * stays empty.
     */
    private val fieldTitle: String
        get() {
            var title = if (isAgreement) {
                if (this.field.title.isNullOrEmpty()) {
                    GardafenSdk.sdkHelper.getLocalizedString("Required agreement")
                } else {
                    this.field.title
                }
            } else {
                this.field.title
            }
            if (title == null) {
                title = this.field.name
            }
            return title
        }

    /**
     * Called before a visibility change so the change is animated inside the scene root; without a
     * root the change happens at once.
     */
    private fun beginTransition() {
        val sceneRoot = sceneRootForTransition
        if (sceneRoot != null) {
            TransitionManager.beginDelayedTransition(sceneRoot)
        }
    }

    /**
     * Builds a full-width line of the divider height, hidden from accessibility and not focusable,
     * with the given space below it.
     */
    private fun createDivider(
        bottomMargin: Int
    ): View {
        return View(activity).also {
            it.layoutParams =
                LayoutParams(LayoutParams.MATCH_PARENT, it.resources.getDimensionPixelSize(Dimens.dividerHeight))
                    .also {
                        it.bottomMargin = bottomMargin
                    }
            it.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            it.isFocusable = false
            it.setBackgroundColor(ResourcesCompat.getColor(it.resources, ColorRes.divider, null))
        }
    }

    /**
     * Created hidden with an error icon on its start side; setErrorVisible shows it and
     * setOptionErrorStatus sets its text.
     */
    private fun createErrorLabel() {
        errorView = AppCompatTextView(context).also { errorView ->
            errorView.id = View.generateViewId()
            errorView.visibility = View.GONE
            errorView.compoundDrawablePadding = dpToPx(8)
            errorView.layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            ).also {
                it.bottomMargin = dpToPx(8)
            }
            errorView.setTextColor(0xFF181919.toInt())
            errorView.setTypography(LabelStyles.labelRegular)
            errorView.setCompoundDrawablesWithIntrinsicBounds(
                Drawables.errorIcon,
                0,
                0,
                0
            )
            errorView.tintCompoundDrawables(0xFFC9311A.toInt())
            // Makes this layout the accessibility label for the error text view.
            setLabelFor(errorView.id)
            addView(errorView)
        }
    }

    /**
     * For each option in order: create the checkbox, add it to the container, register it, attach
     * the error-hiding listener, then add a separator when requested.
     */
    private fun createCheckboxes() {
        field.options.forEach { fo ->
            val checkbox = createCheckbox(fo).also {
                // Assumes createCheckbox already gave the checkbox MarginLayoutParams; the cast
                // throws otherwise.
                if (horizontalLayout) {
                    (it.layoutParams as ViewGroup.MarginLayoutParams).also { params ->
                        params.width = LayoutParams.WRAP_CONTENT
                        params.marginEnd = dpToPx(16)
                        it.layoutParams = params
                    }
                }
                container.addView(it)
            }
            fo.view = checkbox
            checkboxes[fo.name] = checkbox
            checkbox.updateAccessibilityDescription()
            // Checking any box hides a visible error label, but per-box error flags and
            // errorStatus stay as they were.
            checkbox.addCheckedChangeListener { _, checked ->
                if (checked) {
                    if (errorView?.visibility == View.VISIBLE) {
                        setErrorVisible(false)
                    }
                }
            }

            // In vertical mode a divider follows every option, the last one included.
            setFiledOptionItemSeparator(fo)

            lastCheckbox = checkbox
        }
    }

    private fun setFiledOptionItemSeparator(option: FieldOption) {
        val field = option.field
        val separatorNeeded = field.params?.contains("TDFieldOptionShowDividerBetweenItems") == true

        // Skipped in horizontal mode, where a full-width divider would break the row.
        if (separatorNeeded && !horizontalLayout) {
            this.addView(createDivider(resources.getDimensionPixelSize(Dimens.dividerSpacing)))
        }
    }

    /**
     * A plain LinearLayout lays its children out horizontally by default, which gives the single
     * row of options.
     */
    private fun createLayoutContainer() {
        container = LinearLayout(context)
        addView(container)
    }

    /**
     * A null or empty option name targets all options; only unchecked boxes get the flag. Example:
     * IS_ERROR_STATUS true for "sms" with "sms" unchecked flags that box, and since the message is
     * null the label stays hidden.
     */
    private fun setOptionErrorStatus(isError: Boolean, option: String?, errorMessage: String?) {
        field.options
            .filter { option.isNullOrEmpty() || it.name == option }
            .mapNotNull { opt -> opt.view as? CheckBoxFieldButton }
            .filterNot { it.isChecked }
            .forEach { it.setErrorStatus(isError) }
        // The text is replaced even when null, so a later show without a new message shows an
        // empty label.
        errorView?.text = errorMessage

        setErrorVisible(isError && errorMessage != null)
    }

    private fun addTitleLabel() {
        // The title is added only when it is not blank and TDFieldOptionHideTitle is absent.
        if (!field.title.isBlank() && field.params?.contains("TDFieldOptionHideTitle") != true) {
            titleView = FormTextLabelTextView(activity).also {
                it.text = field.title ?: ""
                it.layoutParams = LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
                ).also { layoutParams ->
                    layoutParams.bottomMargin = it.resources.getDimensionPixelSize(Dimens.titleBottomMargin)
                }
                it.setTextColor(0xFF565757.toInt())
                it.setTypography(LabelStyles.labelMedium)
                addView(it)
            }
        }
    }

    private fun addBottomDivider() {
        if (field.params?.contains("TDFieldOptionHasBottomDivider") == true) {
            // The space below this divider is dividerSpacing when item dividers are on, otherwise
            // bottomDividerSpacing.
            addView(createDivider(resources.getDimensionPixelSize(if (field.params?.contains("TDFieldOptionShowDividerBetweenItems") == true) {
                Dimens.dividerSpacing
            } else {
                Dimens.bottomDividerSpacing
            })))
        }
    }

    private fun setErrorVisible(isVisible: Boolean) {
        beginTransition()

        // The title color changes together with the label so both signal the same error state.
        errorView?.visibility = if (isVisible) View.VISIBLE else View.GONE
        titleView?.setTextColor(
            if (isVisible) {
                0xFFC9311A.toInt()
            } else {
                0xFF565757.toInt()
            }
        )
    }

    /**
     * An agreement needs every option accepted, and an empty option list passes. A required
     * non-agreement needs at least one checked box, and an empty list fails. As in the other form
     * views, this check is isErrorShown and isValid reports the error status.
     */
    override val isValid: Boolean get() = errorStatus

    override val isErrorShown: Boolean get() {
        if (isAgreement) {
            // verify that every option was accepted
            return allOptionsChecked()
        } else if (this.field.params?.contains("TDFieldOptionIsOptional") == true) {
            // An optional non-agreement field passes no matter which boxes are checked.
            return true
        } else {
            // verify that at least one option was selected if the field is required (TDFieldOptionIsOptional is not set)
            checkboxes.forEach { if (it.value.isOptionSelected) return true }
        }

        return false
    }

    /**
     * An empty map passes; otherwise every checkbox in the map has to be checked.
     */
    fun allOptionsChecked(): Boolean {
        // Whether every option is accepted
        return checkboxes.isEmpty() || !checkboxes.values.any { !it.isChecked }
    }

    fun hasError(): Boolean {
        return errorStatus
    }

    /**
     * A single option with blank text gets no bottom margin, since it acts as a bare checkbox row.
     */
    override fun getBottomMargin(): Int {
        if (field.options.size == 1 && field.options.first().text.isBlank()) {
            return 0
        }
        return resources.getDimensionPixelSize(Dimens.fieldBottomMargin)
    }

    /**
     * Returns the checkbox of the last option, or null when there are no options.
     */
    fun getCheckbox(): CheckBoxFieldButton? {
        return lastCheckbox
    }

    /**
     * Returns null when the check passes. A failing agreement uses the field's
     * "validation_error_string" if that is a String, else a message chosen by field name; a
     * failing required field formats its title, e.g. "Interests must have at least one selected
     * item."
     */
    override val fieldErrorMessage: String? get() {
        if (isAgreement) {
            // verify that every option was accepted
            if (!allOptionsChecked()) {
                val message = FieldUtils.getValue(this.field, "validation_error_string") as? String
                if (message != null) {
                    return message
                } else {
                    return when (this.field.name) {
                        "termsAndConditions",
                        "terms_of_service" -> "Please confirm that you agree " +
                                GardafenSdk.sdkHelper.getLocalizedString("to the Terms and Conditions and Privacy Policy in order to continue.")
                        "sharing_phi_disclosure" -> "Please confirm that you agree to Acme Care's " +
                                GardafenSdk.sdkHelper.getLocalizedString("health information release policy in order to continue.")
                        else -> GardafenSdk.sdkHelper.getLocalizedString("Please accept the required agreements in order to continue.")
                    }
                }
            }
        } else if (this.field.params.contains("TDFieldOptionIsOptional")) {
            return null
        } else {
            // verify that at least one option was selected if the field is required (TDFieldOptionIsOptional is not set)
            if (!isErrorShown) {
                return GardafenSdk.sdkHelper.getLocalizedString("%s must have at least one selected item.", fieldTitle)
            }
        }
        return null
    }

    /**
     * Three formats, tried in order: a list of selected option texts, an agreement map, or a flag
     * map per option name.
     */
    override fun getFieldValue(): Any? {
        // Example: options with texts "Email" and "SMS", only "Email" selected, gives ["Email"].
        if (field.params?.contains("TDFieldOptionReturnArray") == true) {
            return field.options.filter { option ->
                (option.view as? CheckBoxFieldButton)?.isOptionSelected == true
            }.map { it.text }
        } else if (field.params?.contains("TDFieldOptionIsAgreement") == true) {
            (field.view as? CheckboxFieldView2)?.also { view ->
                field.action?.data?.also { agreementData ->
                    val dict = hashMapOf<String, Any>().apply {
                        // The agreement id is sent as a string and "accepted" as a Boolean;
                        // without action data this branch returns nothing and the flag map below
                        // is used.
                        put("agreement_id", agreementData.optInt("agreement_id").toString())
                        put("accepted", view.getCheckbox()?.isOptionSelected ?: false)
                    }
                    return hashMapOf(field.name to dict)
                }
            }
        }
        // Example: options "a" checked and "b" unchecked give {"a": "Y", "b": "N"}, or "YES" and
        // "NO" with TDFieldOptionReturnFullBool.
        val dic = hashMapOf<String, String>()
        field.options.forEach { fo ->
            val boolString = if ((fo.view as? CheckBoxFieldButton)?.isOptionSelected == true) {
                if (field.params?.contains("TDFieldOptionReturnFullBool") == true) {
                    "YES"
                } else {
                    "Y"
                }
            } else if (field.params?.contains("TDFieldOptionReturnFullBool") == true) {
                "NO"
            } else {
                "N"
            }
            dic[fo.name] = boolString
        }

        return dic
    }

    override val formErrorModel: FormErrorModel
        get() = FormErrorModel(this.field, fieldTitle)

    /**
     * Returns true only when the property was applied; the caller can use false to try other
     * handling.
     */
    override fun handlesProperty(property: FieldProperty): Boolean {
        return when (property.type) {
            FieldProperty.FieldPropertyType.IS_SELECTED -> {
                // Only "true" or "false" in any case are accepted; anything else rejects the
                // property.
                val valueSelected = property.value?.lowercase()?.toBooleanStrictOrNull()
                if (valueSelected == null) {
                    return false
                }
                val data = property.data
                // reads the option name from the property data
                val fieldOptionName: String? = if (data != null && data.has("fieldOptionName") && !data.isNull("fieldOptionName")) {
                    // Because type is String::class, the name is read with getString; any
                    // exception is logged and gives null.
                    try {
                        val type: KClass<*> = String::class
                        when (type) {
                            Boolean::class -> data.getBoolean("fieldOptionName") as? String
                            Double::class -> data.getDouble("fieldOptionName") as? String
                            Int::class -> data.getInt("fieldOptionName") as? String
                            Long::class -> data.getLong("fieldOptionName") as? String
                            else -> when (type) {
                                String::class -> data.getString("fieldOptionName")
                                JSONObject::class -> data.getJSONObject("fieldOptionName") as? String
                                JSONArray::class -> data.getJSONArray("fieldOptionName") as? String
                                else -> {
                                    logJsonError(data, "Unsupported JSON type [${String::class.simpleName}]")
                                    null
                                }
                            }
                        }
                    } catch (ex: Exception) {
                        logJsonError(data, ex.message)
                        null
                    }
                } else null

                // Without an option name the property is rejected; an unknown name is rejected
                // too, by setOptionChecked returning false.
                if (fieldOptionName == null) {
                    return false
                }

                return setOptionChecked(valueSelected, fieldOptionName)
            }

            FieldProperty.FieldPropertyType.IS_ERROR_STATUS -> {
                // The view is flagged before the value is checked, so it stays flagged even when
                // the property is rejected.
                setFlagged(true)

                val valueSelected = property.value?.lowercase()?.toBooleanStrictOrNull()
                if (valueSelected == null) {
                    return false
                }
                val data = property.data
                // reads the option name from the property data
                val fieldOptionName: String? = if (data != null && data.has("fieldOptionName") && !data.isNull("fieldOptionName")) {
                    try {
                        val type: KClass<*> = String::class
                        when (type) {
                            Boolean::class -> data.getBoolean("fieldOptionName") as? String
                            Double::class -> data.getDouble("fieldOptionName") as? String
                            Int::class -> data.getInt("fieldOptionName") as? String
                            Long::class -> data.getLong("fieldOptionName") as? String
                            else -> when (type) {
                                String::class -> data.getString("fieldOptionName")
                                JSONObject::class -> data.getJSONObject("fieldOptionName") as? String
                                JSONArray::class -> data.getJSONArray("fieldOptionName") as? String
                                else -> {
                                    logJsonError(data, "Unsupported JSON type [${String::class.simpleName}]")
                                    null
                                }
                            }
                        }
                    } catch (ex: Exception) {
                        logJsonError(data, ex.message)
                        null
                    }
                } else null
                // A missing option name gives null here, which sets the error status on every
                // unchecked option.
                setOptionErrorStatus(valueSelected, fieldOptionName, null)
                return true
            }

            // Unchecks only boxes that are selected and always reports the property as handled.
            FieldProperty.FieldPropertyType.CLEAR_INPUT -> {
                for (checkbox in checkboxes.values) {
                    if (checkbox.isOptionSelected) {
                        checkbox.setChecked(false)
                    }
                }

                return true
            }

            else -> {
                false
            }
        }
    }

    /**
     * Applies the title typography again and passes the refresh on to every checkbox.
     */
    override fun refresh() {
        titleView?.setTypography(LabelStyles.labelMedium)
        for (entry in checkboxes) {
            entry.value.refresh()
        }
    }

    /**
     * Subclasses can override this to build another kind of option view; the result must carry
     * MarginLayoutParams for horizontal mode.
     */
    protected open fun createCheckbox(fo: FieldOption): CheckBoxFieldButton {
        return CheckBoxFieldButton.create(this, activity, controller, fo, CheckBoxFieldButton.CheckboxMode.MODE_CHECKBOX)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Padding is applied again on every attach, not only at placement.
        FieldRenderer.applyPadding(activity, field)
    }

    /**
     * Only stores the text; call this before setErrorStatus for the message to appear.
     */
    override fun setErrorMessage(errorMessage: String?) {
        this.errorMessage = errorMessage
    }

    /**
     * With true and a stored message, unchecked boxes are flagged and the label appears; with true
     * and no message, boxes are flagged but the label stays hidden.
     */
    override fun setErrorStatus(flaggedAsError: Boolean) {
        errorStatus = flaggedAsError
        setOptionErrorStatus(flaggedAsError, null, errorMessage)
    }

    /**
     * Reads a map from option name to a flag string or to an agreement map, the format
     * getFieldValue writes; any other value is ignored.
     */
    override fun setFieldValue(value: Any?) {
        if (value !is HashMap<*, *>) {
            return
        }
        value.keys.forEach {
            if (it is String) {
                // With TDFieldOptionReturnFullBool only "YES" checks a box, so "Y" then counts as
                // unchecked, and the reverse.
                val checked = when (val entry = value[it]) {
                    is String -> entry == if (field.params?.contains("TDFieldOptionReturnFullBool") == true) {
                        "YES"
                    } else {
                        "Y"
                    }
                    is HashMap<*, *> -> entry["accepted"] as? Boolean ?: false
                    else -> false
                }
                // Keys that match no option are ignored, because setOptionChecked returns false. An
                // agreement's value is keyed by the field's name; its last checkbox holds "accepted".
                if (!setOptionChecked(checked, it) && checked && value[it] is HashMap<*, *>) getCheckbox()?.setChecked(true)
            }
        }
    }

    fun setupRules() {
    }

    /**
     * Clears the error flag on every option checkbox that has one; the label and errorStatus are
     * left alone.
     */
    open fun clearSelectedErrors(checkboxView: CheckBoxFieldButton?) {
        field.options.mapNotNull { it.view as? CheckBoxFieldButton }.forEach { optionView ->
            // clear the error styling of checkboxes that currently have an error
            val flaggedAsError = optionView.hasErrorStatus()
            if(flaggedAsError) {
                optionView.setErrorStatus(false)
            }
        }
    }

    /**
     * Only the first option with a matching name is used; the return value is true when that
     * option has a checkbox, even if its state did not change.
     */
    fun setOptionChecked(value: Boolean, optionName: String): Boolean {
        for (option in field.options) {
            if (option.name == optionName) {
                val optionView = option.view
                if (optionView is CheckBoxFieldButton) {
                    // setChecked is called only when the state differs.
                    if (value && !optionView.isOptionSelected) {
                        optionView.setChecked(true)
                    } else if (!value && optionView.isOptionSelected) {
                        optionView.setChecked(false)
                    }
                    return true
                }
            }
        }
        return false
    }

    companion object {
        /**
         * Anyone can read it, but only this class can change it.
         */
        var containerTag: String = "formCheckboxContainer"
            private set

        /**
         * Builds the view, which adds all its children in the constructor, places it at index in
         * root, applies padding and returns the placement result.
         */
        fun place(
            context: MainActivity,
            root: ViewGroup,
            field: FormField,
            index: Int,
            controllerActions: ScreenCallbacks
        ): Boolean {
            val view = CheckboxFieldView2(context, field, controllerActions)
            val added = FieldRenderer.placeField(context, root, index, view, field)
            FieldRenderer.applyPadding(context, field)
            return added
        }
    }

    /** The boxes hold their state themselves, so there is nothing to commit. */
    override fun commit() {}
}
