/*
 * A form field that pairs a date calendar with a grid of time slots and reports one timestamp.
 * Picking a date in the calendar calls loadTimeSlots, which fills the grid with that day's slots
 * from calendarDataModel. getFieldValue merges the picked day with the picked slot's hour and
 * minute in targetTimeZone and formats the result with iso8601Format. A value given to
 * setFieldValue is only stored in selectedTime, and the grid's first layout pass applies it
 * through setValue, which selects both the date and the matching slot.
 */
package com.gardafen.members.sdk.views.calendar

import com.gardafen.members.sdk.SdkCore
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import app.screens.ScreenCallbacks
import app.typography.FieldRenderer
import app.ui.ScheduleCalculator
import com.squareup.timessquare.CalendarPickerView
import com.gardafen.members.sdk.MainActivity as MainActivity2
import com.gardafen.members.sdk.data.FormField
import datefield.TimeSlotField
import org.joda.time.DateTime
import org.json.JSONObject
import app.resources.LayoutIds
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

class CalendarPickerField(
    activityBase: MainActivity2,
    field: FormField,
    baseViewController: ScreenCallbacks,
) : AbstractCalendarFieldView<TimeSlotField>(activityBase, field, baseViewController) {

    init {
        // The listeners below use ?. calls, so if inflation leaves either view null, that listener
        // is skipped without an error.
        inflateAndBind(activityBase)

        calendarPickerView?.setOnDateSelectedListener(object : CalendarPickerView.OnDateSelectedListener {
            override fun onDateSelected(date: Date) {
                loadTimeSlots(date)
            }

            override fun onDateUnselected(date: Date) {}
        })

        // The listener fires once because it removes itself on the first layout change. It then
        // applies any value that setFieldValue stored before that point and clears it.
        timeSelectionGrid?.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(view: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                timeSelectionGrid?.removeOnLayoutChangeListener(this)
                val pendingValue = selectedTime
                if (pendingValue != null) {
                    setValue(pendingValue)
                    selectedTime = null
                }
            }
        })
    }

    /**
     * Holds the string given to setFieldValue until the grid's first layout; cleared once
     * applied.
     */
    private var selectedTime: String? = null

    /**
     * The value is parsed as ISO 8601 in UTC and turned into a time-of-day string with timeFormat.
     * The method then selects the date, reloads that day's slots and selects the slot whose value
     * matches. loadTimeSlots must run before selectByValue because it clears the grid's selection
     * and replaces its options.
     */
    private fun setValue(value: String) {
        // A clone is used so that setting UTC here does not change the time zone of the shared
        // formatter that getFieldValue uses.
        val parsedDate = calendarDataModel.iso8601Format.clone() as SimpleDateFormat
        parsedDate.timeZone = TimeZone.getTimeZone("UTC")
        // SimpleDateFormat.parse throws ParseException on text it cannot read, and that exception
        // propagates out of the layout listener.
        val date = parsedDate.parse(value)
        val timeString = calendarDataModel.timeFormat.format(date)

        calendarPickerView?.selectDate(date)
        loadTimeSlots(date)
        timeSelectionGrid?.selectByValue(timeString)
    }

    /**
     * This clears any error shown for the field and replaces the grid's options with the slots for
     * the chosen day. When getTimesForDay returns null, the previous options and selection are
     * kept, but the grid is still made visible. The click listener is set again on each call, and
     * every tap on a slot clears the error.
     */
    private fun loadTimeSlots(date: Date) {
        showTimesHeader(date)
        setErrorStatus(false)
        beginTransition()
        val slots = calendarDataModel.getTimesForDay(date)
        if (slots != null) {
            timeSelectionGrid?.removeSelection()
            timeSelectionGrid?.setSelections(slots)
        }
        timeSelectionGrid?.visibility = View.VISIBLE
        timeSelectionGrid?.setOnTimeClickListener {
            setErrorStatus(false)
        }
    }

    override val layout get() = LayoutIds.calendarPickerField

    override val isErrorShown: Boolean get() {
        return getFieldValue() != null
    }

    /**
     * The message depends on which part is missing: no date yet, or a date without a slot.
     */
    override val fieldErrorMessage: String get() {
        return if (calendarPickerView?.selectedDate == null)
            SdkCore.sdkHelper.getLocalizedString("Please pick a date.")
        else
            SdkCore.sdkHelper.getLocalizedString("You must select at least one time slot before you can continue.")
    }

    /**
     * This returns null unless both a date and a slot are picked and the slot text parses. The
     * year, month and day come from the calendar. The hour and minute come from the slot, read in
     * targetTimeZone.
     */
    override fun getFieldValue(): Any? {
            if (calendarPickerView?.selectedDate == null) return null
            if (timeSelectionGrid?.hasSelection() == false) return null
            val slot = timeSelectionGrid?.getSelectedValue() ?: return null

            // Joda's DateTime(Object) uses the default time zone, so the year, month and day are
            // those of the selected Date in that zone.
            val calendarPickerDate = DateTime(calendarPickerView?.selectedDate)
            val timeSlotCal = Calendar.getInstance(targetTimeZone)
            val timeDate = calendarDataModel.timeFormat.parse(slot) ?: return null
            timeSlotCal.time = timeDate

            val date = ScheduleCalculator.startOfDay(targetTimeZone)
            // For example, Joda monthOfYear 3 becomes Calendar.MONTH 2.
            date[Calendar.MONTH] = calendarPickerDate.monthOfYear - 1 // DateTime months are 1-based
            date[Calendar.DAY_OF_MONTH] = calendarPickerDate.dayOfMonth
            date[Calendar.YEAR] = calendarPickerDate.year
            date[Calendar.HOUR_OF_DAY] = timeSlotCal[Calendar.HOUR_OF_DAY]
            date[Calendar.MINUTE] = timeSlotCal[Calendar.MINUTE]

            return calendarDataModel.iso8601Format.format(date.time)
        }
    /**
     * Only non-empty strings are kept. Any other value, including null, leaves the stored value
     * unchanged. The stored value takes effect only at the grid's first layout.
     */
    override fun setFieldValue(value: Any?) {
            if (value is String) {
                if (value.isNotEmpty()) {
                    selectedTime = value
                }
            }
        }

    override fun createDataModel(fieldDataJ: JSONObject, timeZone: TimeZone): TimeSlotField {
        return TimeSlotField(fieldDataJ, timeZone)
    }

    companion object {
        var slotsKey: String = "formCalendarPickerSlots"
            private set

        /**
         * @param root the layout / group into which the view will be added.
         * @param field field data to be rendered into a Android view
         * @param index passed on to the renderer along with the view and [root]
         * @return true, the field is always handled
         */
        fun attachTo(
            context: MainActivity2,
            root: ViewGroup,
            field: FormField,
            index: Int,
            controllerActions: ScreenCallbacks,
        ): Boolean {
            // Padding is applied only when the parent is a ConstraintLayout. The method returns
            // true in every case.
            val view = CalendarPickerField(context, field, controllerActions)
            FieldRenderer.addToParent(view, root, index)
            if (root is ConstraintLayout) {
                FieldRenderer.applyPadding(context, field)
            }
            return true
        }
    }
}
