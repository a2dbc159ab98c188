/*
 * Builds an abstract form-field view that shows a date picker followed by a grid of time slots,
 * using a layout and a date data model that each subclass supplies. inflateAndBind must run first:
 * it inflates the layout, builds calendarDataModel from the field's "field_data" JSON and wires
 * the picker to that model's selectable-date filter and its start and end dates. The times section
 * starts hidden. showTimesHeader, showTimes and hideTimes reveal or hide it inside a delayed
 * transition on a shared scene root. setErrorStatus stores the status and recolours the date part
 * or the time part, depending on which one is still unfilled.
 */
package com.gardafen.members.sdk.views.calendar

import com.gardafen.members.sdk.SdkCore
import android.annotation.SuppressLint
import android.graphics.Color
import android.transition.TransitionManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.DimensionHelper as DensityUtils
import app.forms.setPressedState
import app.forms.setTypography
import app.resources.Ids
import app.screens.ScreenCallbacks
import app.typography.LabelStyles
import app.ui.FieldErrorDisplay
import app.ui.FieldFormError
import app.ui.FormFieldView as FormField
import app.ui.ScheduleCalculator
import app.ui.findParentGroup
import com.gardafen.members.sdk.MainActivity as MainActivity2
import com.gardafen.members.sdk.data.FormField as FieldModel
import com.gardafen.members.sdk.utils.StateDrawable
import com.gardafen.members.sdk.views.FormErrorModel
import com.gardafen.members.sdk.views.TDCalendarPicker
import datefield.DateField
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

abstract class AbstractCalendarFieldView<T: DateField>(
        private val activity: MainActivity2,
        private val formField: FieldModel,
        baseViewController: ScreenCallbacks
): FrameLayout(activity), FormField, FieldErrorDisplay {

    /**
     * Read once at construction and shared by dayFormat, the data model and the picker, so every
     * date on screen is shown in the same zone.
     */
    protected val targetTimeZone: TimeZone = ScheduleCalculator.getZone(baseViewController)
    protected abstract val layout: Int

    private val fieldValidator = FieldFormError(formField)

    /**
     * Uses the device locale but the target zone, so a slot near midnight is shown as the
     * schedule's day rather than the device's day.
     */
    private val dayFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).apply {
        timeZone = targetTimeZone
    }

    /**
     * Deferred because the view has no parent while it is being constructed. The lookup runs on
     * the first transition, after the view is attached. A null result is cached like any other
     * value.
     */
    private val sceneRootLazy = lazy {
        findParentGroup(Ids.transitionRoot) ?: parent as? ViewGroup
    }

    /**
     * Assigned only in inflateAndBind; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var calendarDataModel: T ; protected set

    protected val sceneRootForTransition: ViewGroup?
        get() = sceneRootLazy.value

    private var errorStatus = false

    private var container: FrameLayout? = null
    private var titleView: TextView? = null
    private var timesHeaderView: TextView? = null
    private var errorContainer: LinearLayout? = null
    private var errorMessageView: TextView? = null

    protected var calendarPickerView: TDCalendarPicker? = null
    protected var timeSelectionGrid: SelectionGrid? = null

    protected abstract fun createDataModel(data: JSONObject, targetTimeZone: TimeZone): T

    // White box with a grey stroke, red stroke in the error state
    private fun createBackground(): StateDrawable {
        val defaultStyle = StateDrawable.StateDrawableStyle(
                color = -1,
                borderColor = -7236717,
                borderWidth = DensityUtils.dpToPx(1f),
                cornerRadius = DensityUtils.dpToPx(8f)
        )

        // Same fill, width and radius as the default style; only the border colour changes.
        val error = defaultStyle.copy(borderColor = -3591910)
        return StateDrawable().apply {
            setStyle(StateDrawable.State.DEFAULT, defaultStyle)
            setStyle(StateDrawable.State.ERROR, error)
        }
    }

    @SuppressLint("SetTextI18n")
    fun inflateAndBind(activityBase: MainActivity2) {
        // Links the model back to this view before the layout is inflated.
        formField.view = this
        LayoutInflater.from(activityBase).inflate(layout, this)
        // A missing "field_data" entry, or one that is not a JSONObject, makes this cast throw.
        calendarDataModel = createDataModel(formField.data["field_data"] as JSONObject,targetTimeZone)

        titleView = findViewById<TextView>(Ids.visitDateTitle)?.apply {
            text = SdkCore.sdkHelper.getLocalizedString("Visit date*")
            setTextColor(-11118761)
            setTypography(LabelStyles.labelMedium)
        }

        container = findViewById<FrameLayout>(Ids.calendarContainer).apply {
            val padding = DensityUtils.dpToPx(16)
            setPadding(padding, padding, padding, padding)
            background = createBackground()
        }

        val navLeft = findViewById<ImageView>(Ids.navLeft)
        val navForward = findViewById<ImageView>(Ids.navForward)

        calendarPickerView = findViewById<TDCalendarPicker>(Ids.calendarPicker)?.apply {
            setBackgroundColor(Color.TRANSPARENT)
            // The filter reads calendarDataModel on each check; it was assigned just above, so it
            // is ready before initCalendar runs.
            setDateSelectableFilter { calendarDataModel.isDateSelectable(it) }

            initCalendar(
                    activityBase,
                    formField,
                    calendarDataModel.startDate.time,
                    calendarDataModel.endDate.time,
                    targetTimeZone)
            // Navigation is bound only when the layout has both arrow views.
            if (navLeft != null && navForward != null) {
                bindNavButtons(navLeft, navForward)
            }

            setDividerHeight(DensityUtils.dpToPx(125))
            setSelection(0)
        }

        timesHeaderView = findViewById<TextView>(Ids.visitTimesTitle)?.apply {
            visibility = View.GONE
            setTextColor(-11118761)
            setTypography(LabelStyles.labelMedium)
        }

        // Stays hidden until showTimes is called.
        timeSelectionGrid = findViewById<SelectionGrid>(Ids.timeSelectionGrid)?.apply {
            visibility = View.GONE
            setSpacing(DensityUtils.dpToPx(16), DensityUtils.dpToPx(12))
        }

        errorContainer = findViewById(Ids.errorContainer)

        findViewById<ImageView>(Ids.errorIcon)?.setColorFilter(-3591910)

        errorMessageView = findViewById<TextView>(Ids.errorMessage)?.apply {
            setTextColor(-15197927)
            setTypography(LabelStyles.labelRegular)
        }
    }

    /**
     * Only sets the header text and shows it; the grid itself is revealed by showTimes.
     */
    fun showTimesHeader(date: Date) {
        timesHeaderView?.apply {
            visibility = View.VISIBLE
            text = SdkCore.sdkHelper.getLocalizedString("Visit times for %s*", dayFormat.format(date))
        }
    }

    /**
     * The picker's row height is measured again only when this view's bounds actually change, not
     * on every layout pass.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (changed) {
            findViewById<TDCalendarPicker>(Ids.calendarPicker).measureRowHeight()
        }
    }
    fun showTimes() {
        beginTransition()
        timeSelectionGrid?.visibility = View.VISIBLE
    }

    protected open fun beginTransition() {
        sceneRootForTransition?.let {
            TransitionManager.beginDelayedTransition(it)
        }
    }

    /**
     * Clears the selection before hiding the grid, so a hidden grid never keeps a time chosen for
     * another day.
     */
    fun hideTimes() {
        beginTransition()
        timeSelectionGrid?.removeSelection()
        timesHeaderView?.visibility = View.GONE
        timeSelectionGrid?.visibility = View.GONE
    }

    override val isValid get() = errorStatus

    abstract override fun getFieldValue(): Any?

    override fun refresh() {
        // Stubbed
    }

    override val fieldErrorMessage get() = fieldValidator.fieldErrorMessage

    override val field get() = formField

    override fun setErrorMessage(fieldErrorMessage: String?) {
        errorMessageView?.text = fieldErrorMessage
    }

    /**
     * Falls back to the field's name when a subclass's getErrorTitle returns null.
     */
    override val formErrorModel: FormErrorModel
        get() = FormErrorModel(formField, getErrorTitle() ?: formField.name)

    protected open fun getErrorTitle(): String? = SdkCore.sdkHelper.getLocalizedString("Visit date")

    /**
     * A missing grid gives false, because null == false is false.
     */
    protected open fun shouldShowTimeError(status: Boolean) = status && timeSelectionGrid?.hasSelection() == false

    /**
     * Unlike the time check, a missing picker counts as unselected here, because null == null is
     * true.
     */
    protected open fun shouldShowCalendarError(status: Boolean) = status && calendarPickerView?.selectedDate == null

    override fun getBottomMargin(): Int = 0

    /**
     * Example: status true, a date picked, no time chosen gives calendarError false and timeError
     * true. The title keeps its normal colour, the times header and grid are flagged, and the
     * error container is shown.
     */
    override fun setErrorStatus(errorStatus: Boolean) {
        this.errorStatus = errorStatus
        // When the error is cleared, the activity's error state is cleared before the views are
        // recoloured.
        if (!errorStatus) {
            activity.clearErrorState()
        }

        val calendarError = shouldShowCalendarError(this.errorStatus)

        titleView?.apply {
            setTextColor(if (calendarError) -3591910 else -11118761)
        }
        container?.setPressedState(calendarError)

        val timeError = shouldShowTimeError(this.errorStatus)
        timesHeaderView?.apply {
            setTextColor(if (timeError) -3591910 else -11118761)
        }

        timeSelectionGrid?.setErrorStatus(timeError)

        // The transition starts before the visibility change so that the error container animates
        // in; hiding the container is not animated.
        if (this.errorStatus) {
            beginTransition()
        }
        errorContainer?.visibility = if (this.errorStatus) View.VISIBLE else View.GONE
    }

    override val isErrorShown get() = fieldValidator.isErrorShown
    override fun commit() {
        // Do Nothing
    }
}
