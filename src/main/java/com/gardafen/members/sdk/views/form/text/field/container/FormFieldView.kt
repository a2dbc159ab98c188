/*
 * Provides the abstract horizontal row that backs a single form field: it reads option flags from
 * the field's params, turns them into a status, and holds the shared icons, background and value
 * handling that subclasses build on. Each status change stores the effective status, applies one
 * background state, adjusts the activity focus flag or the parent TdFieldView's form status, and
 * then calls an overridable hook. Reading the value goes through resolveFieldValue, which can map
 * a search display text to its stored value. When async validation is enabled, a lazily built
 * validator runs four callbacks that toggle the icons and the loading state, notify the listener
 * and announce the result.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import com.gardafen.members.sdk.SdkCore
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.view.children
import com.gardafen.members.sdk.MainActivity as MainActivity2
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.utils.StyledStateDrawable
import com.gardafen.members.sdk.views.DoneIcon
import com.gardafen.members.sdk.views.TdFieldView
import app.field.AsyncFieldValidator
import app.ui.DimensionHelper as DensityUtils
import app.forms.withStatusState
import app.navigation.FormController
import org.json.JSONArray
import app.resources.Dimens
import app.resources.Ids
import app.ui.CalendarEventListener
import app.form.fields.FieldViewFactory

abstract class FormFieldView(
    protected val tdField: FormField,
    protected val mainAct: MainActivity2,
    protected val controller: FormController?
) : LinearLayout(mainAct), FieldContainer {

    /**
     * Built in init after the layout and icons exist; every visible status branch applies exactly
     * one state to it.
     */
    protected val backgroundStateList: StyledStateDrawable

    /**
     * Like iconDone, this is non-null only when params contain TDFieldOptionAsyncValidation, so
     * every use goes through a safe call.
     */
    protected val iconAsyncValidationError: ImageView?

    protected val iconDone: DoneIcon?

    protected val lockedIcon: View

    /**
     * Created on first use, so a field that never validates and never reads asyncValidationError
     * never constructs a validator.
     */
    private val asyncValidator: AsyncFieldValidator by lazy { createValidator() }

    /**
     * Null params count as not optional.
     */
    override var bypassIsValid: Boolean = tdField.params?.contains("TDFieldOptionIsOptional") == true

    /**
     * The initializer writes the backing field directly, so none of the setter's visual effects or
     * hooks run at construction; applyViewOnlyOption exists to replay them.
     */
    override var status: FieldContainer.FieldStatus =
        if (tdField.params?.contains("TDFieldOptionViewOnly") == true) {
            FieldContainer.FieldStatus.VIEW_ONLY
        } else {
            FieldContainer.FieldStatus.DEFAULT
        }
        set(value) {
            // If field has ViewOnly option, force VIEW_ONLY status
            var effectiveStatus = value
            // Precedence is ViewOnly, then Locked, then the requested value. For example, with
            // both Locked and ViewOnly in params, setEnabled(true) still stores VIEW_ONLY.
            if (tdField.params?.contains("TDFieldOptionViewOnly") == true) {
                effectiveStatus = FieldContainer.FieldStatus.VIEW_ONLY
            }
            // If field is Locked, enforce DISABLED unless ViewOnly is present
            else if (tdField.params?.contains("TDFieldOptionLocked") == true) {
                effectiveStatus = FieldContainer.FieldStatus.DISABLED
            }
            // Stored before the branches so that hooks and onCreateDrawableState see the effective
            // status rather than the requested one.
            field = effectiveStatus
            when (effectiveStatus) {
                FieldContainer.FieldStatus.DEFAULT -> {
                    backgroundStateList.applyState(StyledStateDrawable.DrawableState.DEFAULT)
                    onDefaultStatus()
                    // Leaving any status for DEFAULT clears the activity-wide focus flag and
                    // resets the parent's form status through the formStatus setter.
                    mainAct.isFieldFocused = false
                    formStatus = TdFieldView.FormStatus.Idle
                }

                FieldContainer.FieldStatus.WARNING -> {
                    backgroundStateList.applyState(StyledStateDrawable.DrawableState.WARNING)
                    onWarningStatus()
                }

                FieldContainer.FieldStatus.ERROR -> {
                    backgroundStateList.applyState(StyledStateDrawable.DrawableState.ERROR)
                    onErrorStatus()
                }

                FieldContainer.FieldStatus.FOCUSED -> {
                    backgroundStateList.applyState(StyledStateDrawable.DrawableState.FOCUSED)
                    // The flag is set before the hook runs, so overrides of onFocusedStatus
                    // already see it as true.
                    mainAct.isFieldFocused = true
                    onFocusedStatus()
                    (parent as? TdFieldView)?.let { it ->
                        it.setFormStatus(TdFieldView.FormStatus.Idle)
                    }
                }

                FieldContainer.FieldStatus.VIEW_ONLY -> {
                    backgroundStateList.applyState(StyledStateDrawable.DrawableState.LOCKED)
                    statusContainer?.let { statContainer ->
                        statContainer.children.forEach { view ->
                            view.visibility = View.GONE
                        }
                    }
                    // No other branch in this class hides lockedIcon again.
                    lockedIcon.visibility = View.VISIBLE
                    onViewOnlyStatus()
                }

                FieldContainer.FieldStatus.DISABLED -> {
                    // Hides the status children just as VIEW_ONLY does, but leaves lockedIcon
                    // unchanged.
                    backgroundStateList.applyState(StyledStateDrawable.DrawableState.DISABLED)
                    statusContainer?.let { statContainer ->
                        statContainer.children.forEach { view ->
                            view.visibility = View.GONE
                        }
                    }
                    onDisabledStatus()
                }

                else -> {
                }
            }
        }

    override var fieldValue: String?
        get() {
            // Reads and writes are not symmetric: a value that is written can read back
            // differently once the search mapping applies.
            return resolveFieldValue()
        }
        set(value) {
            setRawFieldValue(value)
        }

    override var asyncValidationListener: CalendarEventListener? = null

    /**
     * Nothing is stored here; the value lives in the parent, and Idle is returned when the parent
     * is not a TdFieldView.
     */
    protected var formStatus: TdFieldView.FormStatus
        get() {
            return (parent as? TdFieldView)?.let { it ->
                it.getFormStatus()
            } ?: TdFieldView.FormStatus.Idle
        }
        set(value) {
            (parent as? TdFieldView)?.let { it ->
                it.setFormStatus(value)
            }
        }

    val asyncValidationError: String?
        get() {
            // Reading this forces the validator to be created.
            return asyncValidator.getErrorMessage()
        }

    abstract override var itemChangedListener: FormItemEvents.ItemChangedListener?

    abstract override val leftIcon: View?

    abstract override val statusContainer: ViewGroup?

    abstract override var text: String

    init {
        // setupLayout runs first so that the id and layout params are set before any child view or
        // background is attached.
        setupLayout()
        lockedIcon = FieldViewFactory.createOverlayImage(getContext())
        if (tdField.params?.contains("TDFieldOptionAsyncValidation") == true) {
            iconDone = FieldViewFactory.createCustomView(getContext())
            iconAsyncValidationError = createAsyncErrorIcon()
        } else {
            iconDone = null
            iconAsyncValidationError = null
        }
        backgroundStateList = StyledStateDrawable.build()
        setBackground(backgroundStateList)
    }

    protected open fun getRawText(): String? {
        return this.text
    }

    protected open fun resolveFieldValue(): String? {
        var value = getRawText()
        if (tdField.params?.contains("TDFieldOptionSearch") == true) {
            val displayText =
                this.text.replace(" " + SdkCore.sdkHelper.getLocalizedString("current_location"), "")
            val data = FieldUtils.getValue(tdField, "search_data")
            // Example: search_data [{"text":"Paris","value":"75"}] with the text "Paris" plus the
            // suffix returns "75". The first match wins, items with empty text are skipped, and
            // with no match the raw text is returned.
            if (data is JSONArray) {
                val count = data.length()
                for (i in 0..<count) {
                    val item = data.optJSONObject(i)
                    if (item != null) {
                        val text = item.optString("text")
                        if (text.isNotEmpty() && displayText == text) {
                            value = item.optString("value")
                            break
                        }
                    }
                }
            }
        }
        return value
    }

    protected abstract fun setRawFieldValue(value: String?)

    protected open fun validateAsync() {
        // Both validation entry points pass the resolved value, not the raw text, so a search
        // field is validated on its stored value.
        asyncValidator.onTextChanged(fieldValue)
    }

    protected open fun revalidateAsync() {
        asyncValidator.validateIfChanged(fieldValue)
    }

    protected fun validateIfEligible() {
        // Scheduling happens only for async fields that are neither Locked nor ViewOnly and whose
        // tdField.text is non-empty; the view's current text is not checked here.
        if (tdField.params?.contains("TDFieldOptionAsyncValidation") == true && tdField.params?.contains(
                "TDFieldOptionLocked"
            ) != true && tdField.params?.contains("TDFieldOptionViewOnly") != true && tdField.text.length > 0
        ) {
            asyncValidator.scheduleValidation(fieldValue)
        }
    }

    protected fun addAsyncIcons(container: ViewGroup) {
        if (tdField.params?.contains("TDFieldOptionAsyncValidation") == true) {
            // Adds the error icon before the done icon. The container must not already hold these
            // views, because a view with a parent cannot be added again.
            container.addView(iconAsyncValidationError)
            container.addView(iconDone)
        }
    }

    override fun setContainerEnabled(enabled: Boolean) {
        setEnabled(enabled)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Enabling still goes through the status setter, so a Locked field ends up DISABLED and a
        // ViewOnly field ends up VIEW_ONLY.
        status = if (enabled) FieldContainer.FieldStatus.DEFAULT else FieldContainer.FieldStatus.DISABLED
    }

    abstract override fun setContainerFocusable(focusable: Boolean)

    abstract override fun setContainerFocusableInTouchMode(focusableInTouchMode: Boolean)

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        val drawableState = super.onCreateDrawableState(extraSpace)
        // Adds states derived from the current status to the view's drawable states.
        return drawableState.withStatusState(status)
    }

    protected open fun onDefaultStatus() {
    }

    protected open fun onFocusedStatus() {
    }

    protected open fun onWarningStatus() {
    }

    protected open fun onErrorStatus() {
    }

    protected open fun onViewOnlyStatus() {
    }

    protected open fun onDisabledStatus() {
    }

    protected fun applyViewOnlyOption() {
        if (tdField.params?.contains("TDFieldOptionViewOnly") == true) {
            // Replays the setter so that the VIEW_ONLY visuals skipped by the initializer get
            // applied.
            status = FieldContainer.FieldStatus.VIEW_ONLY
        }
    }

    private fun createValidator(): AsyncFieldValidator {
        // The four callbacks are passed in this order. The first hides both icons, starts loading
        // and forwards to onEventUpdated. The second and fourth show the error icon, while the
        // third shows the done icon; those three all end in finishAsyncValidation.
        return AsyncFieldValidator(
            tdField, controller,
            { id, value ->
                asyncValidationListener?.onEventUpdated(id, value)
                iconDone?.visibility = GONE
                iconAsyncValidationError?.visibility = GONE
                (this as? TextFieldContract)?.setLoading(true)
            },
            { id, message ->
                iconDone?.visibility = GONE
                iconAsyncValidationError?.visibility = VISIBLE
                finishAsyncValidation(SdkCore.sdkHelper.getLocalizedString("Validation Failed."), id)
            },
            { id, value ->
                iconAsyncValidationError?.visibility = GONE
                iconDone?.showDone()
                finishAsyncValidation(SdkCore.sdkHelper.getLocalizedString("Validated Successfully."), id)
            },
            { id, message ->
                iconDone?.visibility = GONE
                iconAsyncValidationError?.visibility = VISIBLE
                finishAsyncValidation(SdkCore.sdkHelper.getLocalizedString("Validation Failed"), id)
            }
        )
    }

    /**
     * Stops loading, hides the parent's error text, reports the id together with the validator's
     * current error, and then speaks the message for accessibility.
     */
    private fun finishAsyncValidation(message: String, id: Long) {
        (this as? TextFieldContract)?.setLoading(false)
        val mView = parent
        if (mView != null) {
            (mView as? TdFieldView)?.let { it ->
                it.hideErrorMessage()
            }
        }
        asyncValidationListener?.onEventCreated(id, asyncValidationError)
        announceForAccessibility(message)
    }

    private fun createAsyncErrorIcon(): ImageView {
        val icon = FieldViewFactory.createStartIcon(getContext())
        icon.setOnClickListener { it ->
            onAsyncErrorClicked(it)
        }
        // Marks this container as the label for the icon, using the id that the factory gave the
        // icon.
        setLabelFor(icon.id)
        return icon
    }

    private fun onAsyncErrorClicked(view: View) {
        val error = asyncValidator.getErrorMessage()
        // A click does nothing when the validator holds no error message.
        if (error != null) {
            mainAct.showErrorMessage(error)
        }
    }

    private fun setupLayout() {
        val height = getResources().getDimensionPixelSize(Dimens.FORM_FIELD_HEIGHT)
        setId(Ids.FORM_FIELD_CONTAINER)
        setOrientation(HORIZONTAL)
        // Each row gets a fixed height from the dimension resource, fills the parent's width and
        // has an 8dp top margin converted to pixels.
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, height).apply {
            topMargin = DensityUtils.dpToPx(8)
        }
        setLayoutParams(layoutParams)
    }
}
