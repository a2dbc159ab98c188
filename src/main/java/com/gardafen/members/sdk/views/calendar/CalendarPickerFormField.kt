/*
 * Implements a form field where the user picks a date on a calendar and then a time slot for each
 * placeholder item shown in a selection header. The header holds one calendar per item, and
 * selectedTimes keeps the chosen time text under the header's selectedDateIndex. Three listeners
 * wired in init drive the flow: choosing a header item, choosing a calendar date, and tapping a
 * time slot. getFieldValue turns the header calendars into UTC ISO strings keyed by the model's
 * nameValues, and setFieldValue rebuilds header and times from such a map in the same order.
 */
package com.gardafen.members.sdk.views.calendar

import com.gardafen.members.sdk.SdkCore
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import app.screens.ScreenCallbacks
import app.typography.FieldRenderer
import app.ui.TdLog as AppLogger
import app.ui.ScheduleCalculator
import com.squareup.timessquare.CalendarPickerView
import com.gardafen.members.sdk.MainActivity as MainActivity2
import com.gardafen.members.sdk.data.FormField
import datefield.TimeRangeField
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.TimeZone
import org.json.JSONObject
import app.resources.Ids
import app.resources.LayoutIds

class CalendarPickerFormField(
    activityBase: MainActivity2,
    field: FormField,
    baseViewController: ScreenCallbacks
) : AbstractCalendarFieldView<TimeRangeField>(
    activityBase,
    field,
    baseViewController) {

    /**
     * Short-style time format whose timezone is set in init to the model's timezone; syncHeader
     * uses it to parse the grid's selected time text.
     */
    private val timeFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT)
    /**
     * Keyed by header item index; a null value means the item has a date but no time yet, and such
     * entries still count toward size in getErrorTitle.
     */
    private val selectedTimes = HashMap<Int, String?>()
    private val selectionHeader: SelectionHeader

    // tracking for custom error handling
    private var errorStatus: Boolean = false


    /**
     * The returned model supplies nameValues, placeholders, timezone, date range and per-day time
     * lists used throughout this class.
     */
    override fun createDataModel(fieldDataJ: JSONObject, timeZone: TimeZone): TimeRangeField {
        return TimeRangeField(fieldDataJ, timeZone)
    }

    companion object FACTORY {
        var typeName = "formCalendarPicker"
            get() { return field }
            private set

        /**
         * Adds the new field to formLayout at position and applies padding only when the parent is
         * a ConstraintLayout; it returns true in every case.
         */
        fun create(activity: MainActivity2,
                   formLayout: ViewGroup,
                   field: FormField,
                   position: Int,
                   controllerActions: ScreenCallbacks
        ): Boolean {

            val newInstance = CalendarPickerFormField(activity, field, controllerActions)
            FieldRenderer.addToParent(newInstance, formLayout, position)
            if (formLayout is ConstraintLayout) {
                FieldRenderer.applyPadding(activity, field)
            }
            return true
        }
    }

    /**
     * A set collapses duplicate ISO strings, and all unset items collapse into a single null, so
     * its size is below the item count whenever two items share an instant.
     */
    private fun getTimesHashSet(): HashSet<Any?> {
        val fieldValue = getFieldValue() as Map<*, *>
        return HashSet(fieldValue.values)
    }

    override val layout: Int
        get() = LayoutIds.form_field_time_range

    override val isValid: Boolean get() {
        return errorStatus
    }

    /**
     * Keeps the local flag, the header's error look and the base class state in step.
     */
    override fun setErrorStatus(errorStatus: Boolean) {
        this.errorStatus = errorStatus
        selectionHeader.setErrorStatus(errorStatus)
        super.setErrorStatus(errorStatus)
    }

    override fun shouldShowTimeError(forceCheck: Boolean): Boolean {
        // only when a check is forced: header state or a time grid without a selection
        return forceCheck &&
                (selectionHeader.isComplete()
                        || timeSelectionGrid?.hasSelection() == false)
    }

    /**
     * Without a picked date the base title is used; with exactly one entry in selectedTimes the
     * singular title is used; otherwise the selected header item's placeholder is put in front of
     * the localized title.
     */
    override fun getErrorTitle(): String? {
        return when {
            calendarPickerView?.selectedDate == null -> super.getErrorTitle()
            selectedTimes.size == 1 -> SdkCore.sdkHelper.getLocalizedString("Visit time")
            else -> selectionHeader.selectedItem.placeholder + " " + SdkCore.sdkHelper.getLocalizedString("visit time")
        }
    }

    /**
     * Checks run in order and the first match wins: no date, no grid selection, any header item
     * without a time, then duplicate times. Example: three items where two share 10:00 give a set
     * of size 2, which is not 3, so the unique message is returned; null means every check passed.
     */
    override val fieldErrorMessage: String? get() {
        val timesHashSet = getTimesHashSet()
        return when {
            calendarPickerView?.selectedDate == null -> {
                SdkCore.sdkHelper.getLocalizedString("Please pick a date.")
            }

            timeSelectionGrid?.hasSelection() == false -> {
                SdkCore.sdkHelper.getLocalizedString("You must select at least one time slot before you can continue.")
            }

            selectionHeader.selectionItems
                .any { selectionItem -> !selectionItem.isTimeSelected() } -> {
                SdkCore.sdkHelper.getLocalizedString("calendar_error_select_all")
            }

            timesHashSet.size != selectionHeader.getSelectionItemsSize() -> {
                SdkCore.sdkHelper.getLocalizedString("calendar_error_select_unique")
            }

            else -> null
        }
    }

    /**
     * True only when the grid has a selection and every header item holds a distinct value.
     */
    override val isErrorShown: Boolean get() {
        val timesHashSet = getTimesHashSet()
        return timeSelectionGrid?.hasSelection() == true && timesHashSet.size == selectionHeader.getSelectionItemsSize()
    }

    /**
     * Each header calendar at index i is stored under nameValues[i], so the header items and
     * nameValues must line up; an unset calendar maps to null. Example: 14:30 in a UTC+2 zone is
     * written as ...T12:30:00Z.
     */
    override fun getFieldValue(): Any {
        val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").apply{
            timeZone = TimeZone.getTimeZone("UTC")
        }

        val map = HashMap<String?, String?>()
        selectionHeader.getCalendars().forEachIndexed { index, selectedCalendar ->
            val isoString = selectedCalendar?.let { parser.format(it.time) }
            map[calendarDataModel.nameValues[index]] = isoString
        }
        return map
    }

    override fun setFieldValue(value: Any?) {
        // Any value that is not a map leaves the field unchanged.
        if (value !is Map<*, *>) {
            return
        }
        var index = 0
        val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").apply{
            timeZone = TimeZone.getTimeZone("UTC")
        }
        for (name in calendarDataModel.nameValues) {
            // The index advances for every name, including skipped ones, so keys in selectedTimes
            // stay tied to positions in nameValues.
            val currentIndex = index++
            val dateString = value[name] as String?
            if (dateString == null || dateString == "null") {
                continue
            }
            val date = try {
                parser.parse(dateString)
            } catch (e: ParseException) {
                AppLogger.error(this, "Failed to parse time: $dateString")
                null
            } ?: continue

            val cal = Calendar.getInstance(targetTimeZone).apply{
                time = date
            }

            // The calendar is put on the header's current item, and then the header moves to the
            // next empty item, so later entries land on later items.
            selectionHeader.updateSelectedCalendar(cal)
            selectionHeader.selectNextEmptyItem()
            selectedTimes[currentIndex] = calendarDataModel.getTime(cal)
        }
    }

    init {
        inflateAndBind(activityBase)
        timeFormat.timeZone = calendarDataModel.timezone

        selectionHeader = findViewById<SelectionHeader>(Ids.selectionHeader).apply{
            // With one placeholder or none, the header is hidden.
            visibility = when {
                calendarDataModel.placeholders.size <= 1 -> View.GONE
                else -> View.VISIBLE
            }
            setSelections(calendarDataModel.placeholders)
            setTimezone(calendarDataModel.timezone)
        }

        selectionHeader.setOnItemSelectListener { view, selectedCalendar ->
            setErrorStatus(false)
            if (selectedCalendar != null) {
                calendarPickerView?.selectDate(
                    selectedCalendar.time,
                    false
                )
                val preselectedTime = selectedTimes[selectionHeader.selectedDateIndex]
                if (preselectedTime != null) {
                    timeSelectionGrid?.setSelectedValue(preselectedTime)
                } else {
                    timeSelectionGrid?.removeSelection()
                }
                showTimesFor(selectedCalendar)
            } else {
                calendarPickerView?.initCalendar(
                    activityBase, field,
                    calendarDataModel.startDate.time,
                    calendarDataModel.endDate.time,
                    targetTimeZone
                )
                hideTimes()
            }
        }

        calendarPickerView?.setOnDateSelectedListener(object : CalendarPickerView.OnDateSelectedListener {
            override fun onDateSelected(date: Date) {
                // A new date makes the stored time for the current item stale, so it is cleared
                // before the grid is rebuilt.
                val dateIndex = selectionHeader.selectedDateIndex
                selectedTimes[dateIndex] = null
                val calendar = ScheduleCalculator.startOfDay(targetTimeZone)
                calendar.time = date
                // make sure to reset the time grid when a date is selected
                timeSelectionGrid?.removeSelection()
                setErrorStatus(false)
                showTimesFor(calendar)
            }

            override fun onDateUnselected(date: Date) {

            }
        })

        timeSelectionGrid?.setOnTimeClickListener { time ->
            val selectedDateIndex = selectionHeader.selectedDateIndex
            selectedTimes[selectedDateIndex] = time
            setErrorStatus(false)
            syncHeader()
            selectionHeader.selectNextEmptyItem()
        }
    }

    private fun syncHeader() {
        // Nothing is done until a date is picked. With no grid selection the header gets a null
        // time.
        val selectedDate = calendarPickerView?.selectedDate ?: return
        val selectedTime = timeSelectionGrid?.getSelectedValue()
        val calendar = ScheduleCalculator.startOfDay(targetTimeZone).apply{
            time = selectedDate
        }

        // update the header
        selectionHeader.updateSelectedDateTime(
            calendar,
            selectedTime?.let { timeText ->
                ScheduleCalculator.startOfDay(targetTimeZone).apply{
                    // If parse yields null, the time calendar stays at the start of the day in the
                    // target zone.
                    timeFormat.parse(timeText)?.let{
                        time = it
                    }
                }
            }
        )
    }

    private fun showTimesFor(calendar: Calendar) {
        val timeSelectionGrid = timeSelectionGrid ?: return
        val date = calendar.time
        showTimesHeader(date)
        // The transition runs only when the grid is already visible and is being refilled; a
        // hidden grid is revealed after it is filled instead.
        if (timeSelectionGrid.visibility == View.VISIBLE) {
            beginTransition()
        }
        timeSelectionGrid.setSelections(calendarDataModel.getTimeList(calendar))
        if (timeSelectionGrid.visibility == View.GONE) {
            showTimes()
        }
        syncHeader()
    }
}
