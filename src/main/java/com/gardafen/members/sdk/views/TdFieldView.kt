/*
 * Builds one form field as a vertical stack of an optional title, an optional helper subtitle, an
 * input container made by FormFieldFactory and an error line, added in that order. Many public
 * methods forward to that container and reach its optional abilities by safe casts to
 * FormItemEvents, FieldCallbacks, FormFieldContract and TextFieldContract, so a call the container
 * doesn't support does nothing. The field's params strings drive margins, fractional widths,
 * locking, focusability and which validators isErrorShown runs. Display state goes through
 * setFormStatus, setErrorStatus and the warning path, which set the error line, the title color
 * and the container's FieldStatus together, animated by a delayed transition on a scene root
 * looked up once. The companion builds instances and places them into a parent through
 * FieldRenderer.
 */
package com.gardafen.members.sdk.views

import com.gardafen.members.sdk.SdkCore
import app.accessibility.DropdownAccessibility
import android.content.Context
import android.text.SpannableStringBuilder
import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import com.gardafen.members.sdk.views.DropdownSpinner as DropDownView
import com.gardafen.members.sdk.MainActivity as MainActivity2
import com.gardafen.members.sdk.data.FormField as TdFormField
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.views.form.text.field.container.FieldCallbacks
import com.gardafen.members.sdk.views.form.text.field.container.FieldContainer
import com.gardafen.members.sdk.views.form.text.field.container.FormItemEvents
import com.gardafen.members.sdk.views.form.text.field.container.PickerFieldContainer
import com.gardafen.members.sdk.views.form.text.field.container.FormFieldContract
import com.gardafen.members.sdk.views.form.text.field.container.TextFieldContract
import app.form.fields.FieldTextHelper
import fields.FieldValidators
import app.form.fields.FormFieldFactory
import app.fieldstate.PropertyAware
import app.ui.DimensionHelper as DensityUtils
import app.forms.StringResources
import app.forms.setIconWithMargin
import app.forms.setTypography
import app.forms.tintCompoundDrawables
import app.forms.validateRegex
import app.navigation.FormController as ChatController
import field.FieldProperty
import app.resources.Dimens
import app.resources.Drawables
import app.resources.Ids
import app.typography.FieldRenderer
import app.typography.LabelStyles
import app.typography.TypographyStyles
import app.ui.CalendarEventListener as AsyncValidationListener
import app.ui.FieldErrorDisplay
import app.ui.FieldFormError
import app.ui.FormFieldView as FormField
import app.ui.findParentGroup
import kotlin.math.roundToInt

/**
 * Constructing the view registers it on the field model, builds all children and, for Locked or
 * ViewOnly fields, disables the container on a later main-thread turn; the activity supplies that
 * handler, keyboard control and dimension lookups.
 */
class TdFieldView(
    private val activity: MainActivity2,
    viewController: ChatController?,
    private val tdField: TdFormField
) : LinearLayout(activity), FormField, PropertyAware, FieldErrorDisplay {

    /**
     * Last measured height, written only by onMeasure.
     */
    private var lastHeight: Int = 0
    /**
     * Width in px; it starts at -1, which is LayoutParams.MATCH_PARENT, so
     * setupContainerMarginPadding gives the field full width. onMeasure overwrites it with each
     * new measured width, and onLayout compares against it before resizing.
     */
    private var lastWidth: Int = -1
    /**
     * Set only by setErrorStatus and returned by isValid; warnings leave it alone.
     */
    private var errorStatus: Boolean = false
    /**
     * Last status given to setFormStatus; starts Idle.
     */
    private var formStatus: FormStatus = FormStatus.Idle
    /**
     * Built from the field model; formErrorModel reads through it.
     */
    private val formErrorModelHolder: FieldFormError = FieldFormError(tdField)
    /**
     * Null when the title is empty or hidden by TDFieldOptionHideTitle; the helper view is only
     * built in the same branch, so it is null then too.
     */
    private val titleView: AppCompatTextView?
    private val helperTextView: AppCompatTextView?
    private val formContainer: FieldContainer
    /**
     * Hidden until an error or warning is shown; created last in init so it sits under the
     * container.
     */
    private val errorView: TextView
    /**
     * The same container seen through optional interfaces; null when it doesn't implement them, so
     * calls through these getters become no-ops.
     */
    private val datePickerContainer: FormFieldContract?
        get() = formContainer as? FormFieldContract

    private val progressContainer: TextFieldContract? get() = formContainer as? TextFieldContract


    init {

        // Registers this view on the model before any child is built.
        this.tdField.view = this

        // Children stack top to bottom in the order they are added below.
        orientation = VERTICAL

        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES)

        /** Set up the margins of the field container */
        setupContainerMarginPadding(tdField)


        // add the title text view and the helper subtitle text view
        if (tdField.title.isNotEmpty() && tdField.params?.contains("TDFieldOptionHideTitle") != true) {
            // The helper text may be null, and then no subtitle view is added.
            val helperText = FieldTextHelper.resolveHelperText(tdField, context)
            val title = TitleView(context, tdField.title)
            titleView = title
            addView(title)

            helperTextView = if (helperText != null) {
                SubtitleView(context, helperText)
                    .also { addView(it) }
            } else {
                null
            }

            datePickerContainer?.refreshFonts()
            setLabelFor(title.id)
        } else {
            titleView = null
            helperTextView = null
        }

        // add container to root view
        formContainer = createContainer(viewController)
        // Locked and ViewOnly fields are disabled after construction; the posted call runs on a
        // later main-thread turn, after formContainer is assigned and added below.
        if (tdField.params?.contains("TDFieldOptionLocked") == true || tdField.params?.contains("TDFieldOptionViewOnly") == true) {
            activity.getMainHandler().post {
                disableContainer()
            }
        }
        // The factory result must also be a View; the cast throws otherwise.
        addView(formContainer as View)

        // add the error text view
        errorView = createErrorView()

        datePickerContainer?.refreshFonts()

        // Accessibility is delegated to DropdownAccessibility built with this view and the field.
        ViewCompat.setAccessibilityDelegate(this, DropdownAccessibility(this, tdField))
    }

    /**
     * Used by the posted lock in init; setEnabled forwards to the container in the same way.
     */
    private fun disableContainer() {
        formContainer.setContainerEnabled(false)
    }

    /**
     * The lookup happens on the first transition, not at construction: the nearest ancestor with
     * id fieldSceneRoot, else the direct parent. Kotlin's lazy keeps the first result, null
     * included, so a null found once stays null and transitions are then skipped.
     */
    private val sceneRootLazy: Lazy<ViewGroup?> = lazy {
        this@TdFieldView.findParentGroup(
            parentId = Ids.fieldSceneRoot
        ) ?: parent as? ViewGroup
    }

    private val sceneRootForTransition: ViewGroup? by sceneRootLazy


    /**
     * Closes the dropdown only when the container supports FormItemEvents; reached through
     * resetDropDownIf.
     */
    private fun resetDropDown() {
        (formContainer as? FormItemEvents)?.hideDropdown()
    }

    /**
     * The factory chooses the container kind from the field; this view is passed as host.
     */
    private fun createContainer(viewController: ChatController?): FieldContainer {
        return FormFieldFactory.createFormField(
            field = tdField,
            mainAct = activity,
            host = this,
            formController = viewController
        )
    }

    /**
     * Builds the hidden error line, adds it as the last child and marks this view as its label.
     */
    private fun createErrorView(): TextView {
        return AppCompatTextView(context).apply {
            id = View.generateViewId()
            visibility = GONE
            // Gap between the error icon and the message text.
            compoundDrawablePadding = DensityUtils.dpToPx(8)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = DensityUtils.dpToPx(4)
                leftMargin = DensityUtils.dpToPx(4)
            }
            setTextColor(-15197927)
            setTypography(typography = LabelStyles.labelRegular)
            setCompoundDrawablesWithIntrinsicBounds(
                /* left = */ Drawables.errorIcon,
                /* top = */ 0,
                /* right = */ 0,
                /* bottom = */ 0
            )
            tintCompoundDrawables(color = -3591910)
            this@TdFieldView.addView(this)
            this@TdFieldView.setLabelFor(id)
        }
    }

    /**
     * Shows the warning through the same error line with a different tint and sets the container
     * to WARNING. errorStatus is untouched, so isValid keeps its previous value. A null message
     * shows an empty line, while setErrorStatus keeps an empty line hidden.
     */
    private fun setWarningStatus(msg: String?) {
        beginTransition()
        this.errorView.run {
            visibility = VISIBLE
            text = msg ?: ""
            tintCompoundDrawables(-5605883)
        }
        this.titleView?.setTextColor(-11118761)
        this.formContainer.status = FieldContainer.FieldStatus.WARNING
    }

    /**
     * Computes this view's LinearLayout params from dimension resources, the field's params and
     * its padding. Example: with fieldHorizontalMargin 16 px, TDFieldOptionIndent set and
     * padding.left converting to 8 px, the left margin is 16 * 2 + 8 = 40.
     */
    private fun setupContainerMarginPadding(tdField: TdFormField) {
        lastWidth = -1
        var bottomMargin = resources.getDimensionPixelSize(Dimens.fieldVerticalMargin)
        var leftMargin = resources.getDimensionPixelSize(Dimens.fieldHorizontalMargin)
        var rightMargin = leftMargin
        // Each param is handled in order; options other than the two below are ignored here.
        tdField.params.forEach { param ->
            when (param) {
                "TDFieldOptionDropdownConditional" -> {
                    // The top gap is written onto the model, so it persists and is what the top
                    // margin below adds; it is zero unless TDFieldOptionDropdownFirst is also set.
                    tdField.topMargin = if (tdField.params?.contains("TDFieldOptionDropdownFirst") != true) {
                        0
                    } else {
                        resources.getDimensionPixelSize(Dimens.fieldVerticalMargin)
                    }
                    // Two screen-specific cases: on ConsultationDermIntake the bottom margin drops
                    // to zero, and on AccountProfileEdit the top gap does.
                    if (tdField.params?.contains("TDFieldOptionSingleConditional") == true
                        && tdField.screen.name == "ConsultationDermIntake"
                    ) {
                        bottomMargin = 0
                    }
                    if (tdField.params?.contains("TDFieldOptionSingleConditional") == true
                        && tdField.screen.name == "AccountProfileEdit"
                    ) {
                        tdField.topMargin = 0
                    }

                }
                // Do not extend all field to full width of screen
                // Instead, indent them from screen
                "TDFieldOptionIndent" -> {
                    leftMargin *= 2
                    rightMargin *= 2
                }
            }
        }
        // The width is lastWidth, reset to -1 above, that is MATCH_PARENT; onLayout may narrow it
        // later for the fractional sizes.
        layoutParams = LinearLayout.LayoutParams(
            lastWidth,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            // Each side is the computed margin plus the field's own padding converted from dp and
            // rounded; the top side uses the model's topMargin instead of a resource.
            setMargins(
                /* left = */ leftMargin + (DensityUtils.dpToPx(tdField.padding.left)).roundToInt(),
                /* top = */ (DensityUtils.dpToPx(tdField.padding.top)).roundToInt() + tdField.topMargin,
                /* right = */ rightMargin + (DensityUtils.dpToPx(tdField.padding.right)).roundToInt(),
                /* bottom = */ bottomMargin + (DensityUtils.dpToPx(tdField.padding.bottom)).roundToInt()
            )
        }
    }

    /**
     * Locked, view-only and disabled fields always pass. A bypassed field passes only while its
     * text is empty. Like the other form views, the value's check is isErrorShown and isValid
     * reports the error status (see FormValidator).
     */
    override val isErrorShown: Boolean get() {
        val field = this.field

        // isEnabled here is View's own flag; the setEnabled override below only switches the
        // container and does not change it.
        if (field.params?.contains("TDFieldOptionLocked") == true || field.params?.contains("TDFieldOptionViewOnly") == true || !isEnabled) {
            return true
        }
        if (getBypassIsValid() && getText() == "") {
            return true
        }

        // Each active option ANDs its check in; once the result is false, && skips the remaining
        // validators, so later checks, the async one included, are not called.
        var isValid = true
        // This runs first, so it assigns directly; the text passes through
        // StringResources.sanitize before the card check.
        if (field.params?.contains("TDFieldOptionCreditCard") == true) {
            isValid = FieldUtils.isValidCreditCard(StringResources.sanitize(getText()))
        }
        if (field.params?.contains("TDFieldOptionYear") == true) {
            isValid = isValid && FieldValidators.isValidYear(this)
        }
        if (field.params?.contains("TDFieldOptionMonth") == true) {
            isValid = isValid && FieldValidators.isValidMonth(this)
        }
        if (field.params?.contains("TDFieldOptionEmail") == true) {
            isValid = isValid && FieldValidators.isValidEmail(this)
        }
        if (field.params?.contains("TDFieldOptionZipCode") == true) {
            isValid = isValid && FieldValidators.isValidZipCode(this)
        }
        if (field.params?.contains("TDFieldOptionDateOfBirth") == true) {
            isValid = isValid && FieldValidators.isValidDateOfBirth(this)
        }
        if (field.params?.contains("TDFieldOptionPhoneNumber") == true) {
            isValid = isValid && FieldValidators.isValidPhoneNumber(this)
        }
        if (field.params?.contains("TDFieldOptionTextArea") == true) {
            isValid = isValid && FieldValidators.isValidTextArea(this)
        }
        if (field.params?.contains("TDFieldOptionAsyncValidation") == true) {
            isValid = isValid && FieldValidators.isAsyncValid(this)
        }
        if (field.params?.contains("TDFieldOptionRegexValidation") == true) {
            // validateRegex returns a pair, and only its first element, cast to Boolean, is used
            // here.
            isValid = isValid && field.validateRegex(getText()).first as Boolean
        }
        if (field.params?.contains("TDFieldOptionDateRangeValidation") == true) {
            isValid = isValid && FieldValidators.isInDateRange(this)
        }
        if (field.params?.contains("TDFieldOptionShowCharacterCounter") == true) {
            isValid = isValid && FieldValidators.isWithinCharacterLimit(this)
        }
        // Empty text fails whatever the options: an unlocked, non-bypassed field with no text
        // returns false even with no options set, while non-empty text with no options returns
        // true.
        return if (getText().isEmpty()) false else isValid
    }


    /**
     * The container goes back to DEFAULT before the framework clears focus, so hasFocus reports
     * false afterward.
     */
    override fun clearFocus() {
        setDefaultStatus()
        super.clearFocus()
    }

    /**
     * Drops the text container's focus when there is one, and always hides the keyboard.
     */
    fun releaseFocus() {
        (formContainer as? TextFieldContract)?.releaseFocus()
        activity.hideKeyboard()
    }

    /**
     * Animates the next layout change under the scene root; nothing happens when no root was
     * found.
     */
    fun beginTransition() {
        this.sceneRootForTransition?.let { mainRoot ->
            TransitionManager.beginDelayedTransition(mainRoot)
        }
    }


    /**
     * Reports the last flag given to setErrorStatus, not a fresh check; isErrorShown is where the
     * checks run.
     */
    override val isValid: Boolean
        get() = errorStatus

    /**
     * Aligns the field by the middle of its input: title height, plus the container's top margin,
     * plus half the container height. Example: title 40 px, margin 8, container 100 gives 40 + 8 +
     * 50 = 98.
     */
    override fun getBaseline(): Int {
        var baseline = 0
        val title = titleView

        // Consider title height
        if (null != title) {
            baseline += title.measuredHeight
        }
        // Skipped when the container isn't a View; only measured sizes are used, so the result
        // depends on a measure pass having run.
        if (this.formContainer is View) {
            // Consider container top margin
            if (this.formContainer.layoutParams is ViewGroup.MarginLayoutParams) {
                val containerParams = this.formContainer.layoutParams as ViewGroup.MarginLayoutParams
                baseline += containerParams.topMargin
            }

            baseline += (this.formContainer.measuredHeight / 2f).roundToInt()
        }

        return baseline
    }

    /**
     * Reads the container's flag; isErrorShown treats a bypassed field with empty text as passing.
     */
    fun getBypassIsValid(): Boolean {
        return formContainer.bypassIsValid
    }

    /**
     * Null unless the container implements FieldCallbacks and its button is an ImageView;
     * downArrow and dropDown work the same way through FormItemEvents.
     */
    val closeButton: ImageView?
        get() {
            return (formContainer as? FieldCallbacks)?.closeButton as? ImageView
        }

    val downArrow: ImageView?
        get() {
            return (formContainer as? FormItemEvents)?.downArrow as? ImageView
        }

    val dropDown: DropDownView?
        get() {
            return (formContainer as? FormItemEvents)?.dropDown as? DropDownView
        }


    /**
     * Null for containers without FieldCallbacks.
     */
    fun getEditText(): EditText? {
        return (formContainer as? FieldCallbacks)?.textInputView
    }

    fun getErrorView(): TextView {
        return errorView
    }

    override val field: TdFormField
        get() = tdField

    /**
     * Builds the message for a failed field. An empty value uses the field's error_missing entry
     * if it is a String, else the default missing template; a present value uses the invalid
     * template; each is localized with the normalized title. A validator error then replaces the
     * message for regex fields or is appended after ': '. Example: a present value with validator
     * error 'bad domain' and no regex option gives the invalid text followed by ': bad domain'.
     */
    override val fieldErrorMessage: String get() {
        val title = FieldUtils.normalizeTitle(this.field.title)
        val errorMessage = if (getFieldValue().isNullOrEmpty()) {
            FieldUtils.getValue(
                formField = this.field,
                key = "error_missing"
            ).let { messageKey ->
                SdkCore.sdkHelper.getLocalizedString(
                    (messageKey as? String) ?: "%s field is missing",
                    title
                )
            }
        } else {
            SdkCore.sdkHelper.getLocalizedString(
                "%s field is invalid",
                title
            )
        }
        // getValidationError is called up to twice more; the !! relies on it giving the same
        // non-null result as this check.
        return if (FieldValidators.getValidationError(this) != null) {
            if (this.field.params.contains("TDFieldOptionRegexValidation")) {
                FieldValidators.getValidationError(this)!!
            } else {
                errorMessage + ": " + FieldValidators.getValidationError(this)
            }
        } else {
            errorMessage
        }
    }

    fun getFormContainer(): FieldContainer {
        return formContainer
    }

    /**
     * Returns the last status set, even when setErrorStatus was called directly afterward.
     */
    fun getFormStatus(): FormStatus {
        return formStatus
    }

    /**
     * Read from the subtitle view; null when none was built.
     */
    val helperText: String?
        get() = this.helperTextView?.text?.toString()

    fun getHelperTextView(): AppCompatTextView? {
        return helperTextView
    }

    /**
     * The as cast throws if the container's left icon is not an ImageView; setLeftIconTint uses a
     * safe cast instead.
     */
    val leftIcon: ImageView
        get() {
            return formContainer.leftIcon as ImageView
        }

    /**
     * Throws if the container has no status container; removeDownArrow goes through here.
     */
    val statusContainer: ViewGroup
        get() {
            return formContainer.statusContainer!!
        }

    /**
     * The container's text is the value every validity check here reads.
     */
    fun getText(): String {
        return formContainer.text
    }

    /**
     * Empty string when there is no title view.
     */
    val title: String
        get() = this.titleView?.text?.toString() ?: ""

    fun getTitleView(): AppCompatTextView? {
        return titleView
    }

    /**
     * Focus here means the container's FOCUSED status, set by setFocusedStatus and
     * resetFormStatusAndFocus and replaced by the other statuses; it is not Android view focus.
     */
    override fun hasFocus(): Boolean {
        return formContainer.status == FieldContainer.FieldStatus.FOCUSED
    }

    /**
     * Committing only refreshes fonts on date-picker containers.
     */
    override fun commit() {
        datePickerContainer?.refreshFonts()
    }

    /**
     * Locked and ViewOnly fields never enter FOCUSED here; other fields also get the default title
     * color.
     */
    fun setFocusedStatus() {
        if (tdField.params?.contains("TDFieldOptionLocked") == true || tdField.params?.contains("TDFieldOptionViewOnly") == true) {
            return
        }
        formContainer.status = FieldContainer.FieldStatus.FOCUSED
        this.titleView?.setTextColor(-11118761)
    }

    /**
     * Animates only when the line was visible, so repeated calls do nothing.
     */
    fun hideErrorMessage() {
        if (this.errorView.visibility == View.VISIBLE) {
            beginTransition()
            this.errorView.visibility = View.GONE
        }
    }


    // adjust field width size
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Runs only under RelativeLayout params. The margin is 1.5 times the horizontal margin
        // resource, or the multi-response one inside MultiResponseFieldView. Example: parent 900
        // px and margin resource 16 give a margin of 24; ThirdSize then gives 300 − 24 = 276,
        // TwoThirdsSize 600 − 24 = 576 and HalfSize 450 − 24 = 426.
        super.onLayout(changed, l, t, r, b)
        if (parent != null && layoutParams != null && layoutParams is RelativeLayout.LayoutParams) {
            val parentWidth: Int = (parent as View).width
            val margin: Int = (
                (if (parent is MultiResponseFieldView) {
                    activity.getDimensionPixels(Dimens.multiResponseFieldMargin)
                } else {
                    activity.getDimensionPixels(Dimens.fieldHorizontalMargin)
                }) * 1.5f
            ).roundToInt()
            // Checked in this order, so ThirdSize wins over TwoThirdsSize and both win over
            // HalfSize; with none of them the width is left alone.
            when {
                // takeIf skips the write when the width equals lastWidth, which onMeasure keeps at
                // the measured width, so a field already at that size is not rewritten on each
                // layout. The new width goes into the existing params with no requestLayout call
                // here.
                tdField.params?.contains("TDFieldOptionThirdSize") == true -> {
                    (parentWidth / 3.0f).roundToInt().minus(margin).takeIf { it != lastWidth }?.let { width ->
                        layoutParams.width = width
                        lastWidth = width
                    }
                }
                tdField.params?.contains("TDFieldOptionTwoThirdsSize") == true -> {
                    (parentWidth / 1.5f).roundToInt().minus(margin).takeIf { it != lastWidth }?.let { width ->
                        layoutParams.width = width
                        lastWidth = width
                    }
                }

                tdField.params?.contains("TDFieldOptionHalfSize") == true -> {
                    (parentWidth / 2f).roundToInt().minus(margin).takeIf { it != lastWidth }?.let { width ->
                        layoutParams.width = width
                        lastWidth = width
                    }
                }
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Records the measured size; lastWidth then feeds the comparison in onLayout.
        if (lastWidth != measuredWidth || lastHeight != measuredHeight) {
            lastWidth = measuredWidth
            lastHeight = measuredHeight
        }
    }

    // Not for touch mode, only for keyboard mode
    override fun setFocusable(isFocusable: Boolean) {

        // Turning focus on is refused for Locked or ViewOnly fields; turning it off always reaches
        // the container and super.
        if (isFocusable && (tdField.params?.contains("TDFieldOptionLocked") == true
                    || tdField.params?.contains("TDFieldOptionViewOnly") == true)
        ) {
            return
        }
        formContainer.setContainerFocusable(isFocusable)
        super.setFocusable(isFocusable)
    }

    // Not for keyboard mode, only for touch mode
    override fun setFocusableInTouchMode(isFocusableInTouchMode: Boolean) {

        // Only Locked blocks touch-mode focus, so ViewOnly fields can still get it here, unlike in
        // setFocusable.
        if (isFocusableInTouchMode && tdField.params?.contains("TDFieldOptionLocked") == true) {
            return
        }
        formContainer.setContainerFocusableInTouchMode(isFocusableInTouchMode)
        super.setFocusableInTouchMode(isFocusableInTouchMode)
    }

    /**
     * Editable unless Ignore, Locked or ViewOnly is among the params; a null params list counts as
     * editable.
     */
    fun isEditable(): Boolean {
        return !(tdField.params?.contains("TDFieldOptionIgnore")==true) && !(tdField.params?.contains("TDFieldOptionLocked")==true) &&
                !(tdField.params?.contains("TDFieldOptionViewOnly")==true)
    }

    /**
     * Closes the dropdown only when asked and the container has one.
     */
    fun resetDropDownIf(should: Boolean) {
        if (should) resetDropDown()
    }

    /**
     * Removes the arrow from the status container; statusContainer throws when the container has
     * none, so one must exist whenever an arrow does.
     */
    fun removeDownArrow() {
        this.downArrow?.let { this.statusContainer.removeView(it) }
    }


    /**
     * Write side of getBypassIsValid; while it is true, an empty field passes isErrorShown.
     */
    fun setBypassIsValid(bypassIsValid: Boolean) {
        formContainer.bypassIsValid = bypassIsValid
    }

    fun setClickListener(listener: View.OnClickListener) {
        setOnClickListener(listener)
    }

    /**
     * Spans are dropped; only the plain string is stored.
     */
    fun setDecoratedText(spb: SpannableStringBuilder) {
        setTextValue(spb.toString())
    }

    /**
     * Ignored when the container lacks FormItemEvents, as setDropdownSelection is.
     */
    fun setDropDownSelectedListener(listener: DropDownSelectedListener) {
        (formContainer as? FormItemEvents)?.dropDownSelectedListener = listener
    }

    fun setDropdownSelection(index: Int) {
        (formContainer as? FormItemEvents)?.setDropdownSelection(index)
    }

    fun setEditTextActionListener(listener: FieldCallbacks.EditTextActionListener?) {
        (formContainer as? FieldCallbacks)?.editTextActionListener = listener
    }

    /**
     * Only the container is switched; super is not called, so this view's isEnabled, which
     * isErrorShown reads, is unchanged.
     */
    override fun setEnabled(enabled: Boolean) {
        formContainer.setContainerEnabled(enabled)
    }

    /**
     * Does not show the line; a null or empty message leaves it empty, and setErrorStatus then
     * keeps it hidden.
     */
    override fun setErrorMessage(message: String?) {
        errorView.text = message
    }

    /**
     * The error line is shown only when the flag is set and the text is non-empty, so the message
     * must be set first, as setFormStatus does. The errorStatus flag is what isValid reports.
     */
    override fun setErrorStatus(errorStatus: Boolean) {
        // Example: setErrorStatus(true) with empty text keeps the line GONE but still colors the
        // title and sets the container to ERROR; false restores the title color and sets DEFAULT.
        this.errorStatus = errorStatus
        beginTransition()
        this.errorView.run {
            visibility = if (errorStatus && text?.isNotEmpty() == true) {
                View.VISIBLE
            } else {
                View.GONE
            }
            // The error tint is applied even when hiding, which replaces a warning tint left by
            // setWarningStatus.
            tintCompoundDrawables(-3591910)
        }
        this.titleView?.setTextColor(if (errorStatus) -3591910 else -11118761)
        this.formContainer.status = (
            if (errorStatus) {
                FieldContainer.FieldStatus.ERROR
            } else {
                FieldContainer.FieldStatus.DEFAULT
            }
        )
    }

    /**
     * Non-String values, null included, return without touching the container.
     */
    override fun setFieldValue(value: Any?) {
        formContainer.fieldValue = value as? String ?: return
    }

    /**
     * Records the status, then updates the display. Idle hides the line and restores the title
     * color but leaves errorStatus and the container status as they were.
     */
    fun setFormStatus(value: FormStatus) {
        this.formStatus = value
        when (value) {
            is FormStatus.Idle -> {
                if (this.errorView.visibility == VISIBLE) {
                    beginTransition()
                    this.errorView.visibility = View.GONE
                }
                this.titleView?.setTextColor(-11118761)
            }
            is FormStatus.Error -> {
                // The message is set before the status, so setErrorStatus sees non-empty text and
                // shows the line.
                setErrorMessage(value.message)
                setErrorStatus(true)
            }
            is FormStatus.Warning -> {
                setWarningStatus(value.message)
            }
        }
    }

    fun setItemChangedListener(listener: FormItemEvents.ItemChangedListener) {
        formContainer.itemChangedListener = listener
    }

    fun setOnAsyncValidationListener(listener: AsyncValidationListener) {
        formContainer.asyncValidationListener = listener
    }

    fun setOnDeactivatedListener(listener: FieldCallbacks.DeactivatedListener) {
        (formContainer as? FieldCallbacks)?.onDeactivatedListener = listener
    }

    /**
     * setTextValue and setDecoratedText both end here.
     */
    fun setText(value: String) {
        formContainer.text = value
    }

    fun setTextValue(text: String) {
        setText(text)
    }

    /**
     * Only date-picker containers take the interval.
     */
    fun setTimeInterval(interval: Float) {
        datePickerContainer?.setTimeInterval(interval)
    }

    /**
     * Clears the shown error, then marks the container FOCUSED without the lock check that
     * setFocusedStatus makes.
     */
    fun resetFormStatusAndFocus() {
        setFormStatus(FormStatus.Idle)
        formContainer.status = FieldContainer.FieldStatus.FOCUSED
    }

    /**
     * Date-picker containers resync their selection from the current text; others ignore the call.
     */
    fun resetDatePicker() {
        datePickerContainer?.syncSelectionFromText()
    }

    /**
     * No-op when the left icon is not an ImageView.
     */
    fun setLeftIconTint(size: Int, color: Int, margin: Int) {
        (formContainer.leftIcon as? ImageView)?.let { icon ->
            icon.setIconWithMargin(size, color, margin)
        }
    }

    /**
     * Loading only applies to text containers; hideLoading mirrors this.
     */
    fun showLoading() {
        this.progressContainer?.setLoading(true)
    }

    /**
     * Also reached through clearFocus.
     */
    fun setDefaultStatus() {
        formContainer.status = FieldContainer.FieldStatus.DEFAULT
    }

    fun hideLoading() {
        this.progressContainer?.setLoading(false)
    }


    /**
     * Status passed to setFormStatus: Idle, an Error carrying its message, or a Warning whose
     * message setWarningStatus shows.
     */
    sealed class FormStatus {

        object Idle : FormStatus()
        /**
         * A data class, so two Errors with the same message are equal.
         */
        data class Error(val message: String) : FormStatus()
        class Warning protected constructor() : FormStatus() {
            val message: String? = null

            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is Warning) return false
                return message == other.message
            }

            override fun hashCode(): Int {
                // A null message hashes to 0 through Kotlin's nullable hashCode extension,
                // consistent with equals comparing messages.
                return message.hashCode()
            }

            override fun toString(): String {
                return "Warning(message=$message)"
            }
        }
    }

    companion object {

        /**
         * Builds a field, registers it as the controller's first responder when
         * TDFieldOptionFirstResponder is set, then lets FieldRenderer place it at indexInParent.
         * Padding is applied only for ConstraintLayout roots. Returns the placement result; the
         * first-responder assignment happens even when placement fails.
         */
        fun attachTo(
            activity: MainActivity2,
            contentRoot: ViewGroup,
            formField: TdFormField,
            indexInParent: Int,
            viewController: ChatController
        ): Boolean {
            val fieldView = newInstance(
                activity,
                formField,
                viewController
            )
            if (formField.params?.contains("TDFieldOptionFirstResponder") == true) {
                // Register first responder
                viewController.firstResponder = fieldView
            }
            val placeSuccessfully = FieldRenderer.placeField(
                context = activity,
                viewGroup = contentRoot,
                index = indexInParent,
                view = fieldView,
                field = formField
            )
            if (contentRoot is ConstraintLayout) {
                FieldRenderer.applyPadding(
                    context = activity,
                    field = formField
                )
            }
            return placeSuccessfully
        }

        /**
         * Wraps a value and placeholder in a field model from FormFieldFactory, then builds the
         * view the usual way.
         */
        @JvmStatic
        fun createWithValue(
            activity: MainActivity2,
            value: String,
            placeholder: String,
            viewController: ChatController?
        ): TdFieldView {
            return newInstance(
                activity = activity,
                formField = FormFieldFactory.createAdditionalValueField(
                    value = value,
                    placeholder = placeholder
                ),
                viewController = viewController
            )
        }

        /**
         * The argument order differs from the constructor, which takes the controller second.
         */
        @JvmStatic
        fun newInstance(
            activity: MainActivity2,
            formField: TdFormField,
            viewController: ChatController?
        ) = TdFieldView(activity, viewController, formField)
    }


    /**
     * The container's stored value; fieldErrorMessage treats null or empty as missing.
     */
    override fun getFieldValue(): String? {
        return formContainer.fieldValue
    }

    /**
     * Only CLEAR_INPUT is handled: the text is emptied and dropdown index 0 is chosen when there
     * is a dropdown, and it returns true; every other type returns false.
     */
    override fun handlesProperty(property: FieldProperty): Boolean {
        return when (property.type) {
            FieldProperty.FieldPropertyType.CLEAR_INPUT -> {
                this.setText("")
                this.setDropdownSelection(0)
                return true
            }
            else -> false
        }
    }

    override fun refresh() {

    }

    override fun getBottomMargin(): Int = 0
    override val formErrorModel: FormErrorModel
        get() = this.formErrorModelHolder.formErrorModel

    /**
     * Title label at full width in the medium label style; unlike SubtitleView, it is public.
     */
    class TitleView(context: Context, message: String) : AppCompatTextView(context) {

        init {
            layoutParams = (LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ))
            setTypography(
                typography = LabelStyles.labelMedium
            )
            setTextColor(-11118761)
            text = message
        }
    }

    /**
     * Helper line under the title, in the caption style.
     */
    private class SubtitleView(context: Context, message: String) : AppCompatTextView(context) {

        init {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            setTypography(TypographyStyles.captionRegular)
            setTextColor(-11118761)
            text = message
        }
    }

    /** Sets the margins on the inset's sides (HORIZONTAL: left, right) to [start] and [end] px. */
    fun applyInset(inset: styles.Inset, start: Int, end: Int) {
        // Views without margin params are left unchanged.
        val params = layoutParams as? ViewGroup.MarginLayoutParams ?: return
        when (inset) {
            styles.Inset.HORIZONTAL -> params.setMargins(start, params.topMargin, end, params.bottomMargin)
        }
        // Reassigning the params makes the view lay out again with the new margins.
        layoutParams = params
    }

    /** Whether the field holds a value: its text (a dropdown's chosen option) is not empty. */
    val isFilled: Boolean
        get() = getText().isNotEmpty()
}
