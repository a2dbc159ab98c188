/*
 * Provides a form field that shows a chosen visit time as text and, when tapped, opens a dialog of
 * four number pickers for day, hour, minute and AM/PM. Field params decide whether an "ASAP" day
 * entry exists, whether hours run 1 to 12 with AM/PM or 1 to 23 plus "00", and whether the dialog
 * opens at all; action data sets the earliest hour, the latest hour and the delay added to the
 * current time. The selection is kept as four indices into parallel value arrays.
 * syncSelectionFromText fills them from the stored raw value or from the current time, the
 * dialog's pickers start at them, and each picker gets dateWasSelected as its callback, which
 * pushes the pickers up to the earliest allowed time before updateDisplayText rebuilds the label.
 * Times of day are worked out in the zone named by the controller's subtitle.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.navigation.FormController as ChatController
import com.gardafen.members.sdk.MainActivity as MainActivity2
import com.gardafen.members.sdk.SdkCore as GardafenSdk
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.TextStyle
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.views.ObservableNumberPicker
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView
import kotlin.math.ceil
import app.ui.FontStyles
import app.ui.TdLog
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Days
import app.form.fields.FieldViewFactory
import app.form.fields.checkContainerAndField
import app.form.fields.NumberPickerSetup.setupAmPmSpinner
import app.form.fields.NumberPickerSetup.setupDaySpinner
import app.form.fields.NumberPickerSetup.setupHourSpinner
import app.form.fields.NumberPickerSetup.setupMinuteSpinner
import app.resources.Ids
import app.resources.LayoutIds
import app.ui.DimensionHelper as DensityUtils

/**
 * Property initializers and the init block run in source order. The fields declared above the init
 * block therefore already hold their empty defaults when initFromTdField fills them, and
 * statusContainer and leftIcon exist before init adds them.
 */
class FormDatePickerField(tdField: FormField, mainAct: MainActivity2, controller: ChatController?) :
    FormFieldView(tdField, mainAct, controller),
    FormFieldContract {
    /**
     * Chosen once from the field params in initFromTdField. It switches the hour, minute and AM/PM
     * value arrays and makes the AM/PM helpers return a blank entry.
     */
    var has24HoursFormat = false
        private set
    /**
     * The dialog opens only when the params carry the date-picker option and lack the view-only
     * option; otherwise a tap only logs.
     */
    private val onClickListener = View.OnClickListener { v ->
        TdLog.debug(this, "Field clicked " + tdField.name)
        if (tdField.params?.contains("TDFieldOptionDatePicker") == true
            && tdField.params?.contains("TDFieldOptionViewOnly") != true) {
            showDatePickerDialog()
        }
    }
    /**
     * When set, "ASAP" is day index 0 and nextAvailableIndex becomes 1, which shifts the minute
     * and AM/PM positions used in dateWasSelected by one.
     */
    private var hasNextAvailableOption = false

    /**
     * Untranslated keys for each picker. Index 0 of the hour, minute and AM/PM arrays is a blank "
     * " entry, so a real value starts at index 1. The day keys are also looked up by name, for
     * example "Tomorrow".
     */
    private var dayValues = emptyArray<String>()
    private var hourValues = emptyArray<String>()
    private var minuteValues = emptyArray<String>()
    private var amPmValues = emptyArray<String>()

    /**
     * The visible label of the field. Its text is the value read and written by the text property.
     */
    var datePickerTextView: FormTextLabelTextView? = null
        private set
    /**
     * Indices into the value arrays; -1 means nothing chosen yet. updateDisplayText shows the
     * first entry for -1 or any index past the end.
     */
    private var selectedDayIndex = -1
    private var selectedHourIndex = -1
    private var selectedMinuteIndex = -1
    private var selectedAmPmIndex = -1

    /**
     * hoursInDay is the hour count shown per half or whole day (12 or 24). minutesInHour is the
     * value of the last minute entry (45 or 40), and a minute at or past it rolls the earliest
     * time to the next hour.
     */
    private var hoursInDay = 0
    private var minutesInHour = 0
    private var minHour = 0
    private var maxHour = 0
    /**
     * Delay in seconds added to the current time before the earliest selectable time is found. The
     * default 3600 gives "no earlier than 1 hour from now".
     */
    private var timeInterval = 0f
    /**
     * Stored field value. It stays null when the field text is empty, which makes
     * syncSelectionFromText derive the selection from the clock.
     */
    private var rawValue: String? = null

    /// variables from Android date time picker
    private var closeButton: TextView? = null
    /**
     * These stay null until showDatePickerDialog creates them and keep their last instances after
     * the dialog closes. dateWasSelected dereferences all four with !!, so it depends on the
     * dialog having been shown.
     */
    private var dayPicker: ObservableNumberPicker? = null
    private var hourPicker: ObservableNumberPicker? = null
    private var minutePicker: ObservableNumberPicker? = null

    private var headerText: TextView? = null

    private var amPmPicker: ObservableNumberPicker? = null
    override var itemChangedListener: FormItemEvents.ItemChangedListener? = null

    private var dayLabels: Array<String> = emptyArray<String>()
    private var amPmLabels: Array<String> = emptyArray<String>()
    private var instructionText: String? = null

    /**
     * The flags must be set before initValues, because both the value arrays and the instruction
     * text branch on them. updateDisplayText runs here before any picker exists, so the label
     * comes from the -1 indices. With ASAP that gives "As soon as possible"; without it, "Today"
     * followed by blank hour, minute and AM/PM entries.
     */
    private fun initFromTdField() {
        if (tdField?.params?.contains("TDFieldOptionNextAvailable") == true) {
            hasNextAvailableOption = true
        }
        if (tdField?.params?.contains("TDFieldOption24HoursFormat") == true) {
            has24HoursFormat = true
        }

        val fieldData = tdField.action?.data
        if (fieldData != null) {
            // With action data present, these three values come only from it; the 7, 21 and 3600
            // defaults in the else branch are not applied.
            minHour = fieldData.optInt("minHour")
            maxHour = fieldData.optInt("maxHour")
            timeInterval = fieldData.optInt("schedule_delay").toFloat()
            instructionText = fieldData.optString("instruction_text")
        } else {
            minHour = 7
            maxHour = 21
            timeInterval = 3600f
            // The ASAP sentence, plus a trailing space, is put before the scheduling sentence only
            // when the ASAP day entry exists.
            instructionText = if (hasNextAvailableOption) GardafenSdk.sdkHelper.getLocalizedString(
                "ASAP visits are 24/7.") + " " else ""
            instructionText = instructionText + GardafenSdk.sdkHelper.getLocalizedString(
                "Scheduled visits are available between 7AM and 9PM, today or tomorrow, but no earlier than 1 hour from now.")
        }

        TdLog.infoChunked(
            this,
            "FormDatePicker, minHour: " + this.minHour + ", maxHour: " + this.maxHour
                    + ", timeInterval: " + this.timeInterval
        )

        if (tdField.text.isNotEmpty()) {
            this.rawValue = tdField.text
        }

        // The label takes the remaining width (weight 1, width 0) beside the icon and status
        // container added in init.
        datePickerTextView = FormTextLabelTextView(context)
        datePickerTextView!!.gravity = Gravity.CENTER_VERTICAL

        // Locked and view-only fields both get a disabled label; only view-only also blocks the
        // dialog in onClickListener.
        val lockOption = (tdField?.params?.contains("TDFieldOptionLocked") == true
                || tdField?.params?.contains("TDFieldOptionViewOnly") == true)
        datePickerTextView!!.isEnabled = !lockOption
        initValues()
        updateDisplayText()
        datePickerTextView!!.setPadding(DensityUtils.dpToPx(12), 0, 0, 0)
        datePickerTextView!!.setOnClickListener(this@FormDatePickerField.onClickListener)
        val layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT)
        layoutParams.weight = 1f
        datePickerTextView!!.layoutParams = layoutParams
        addView(datePickerTextView)
        this.labelFor = datePickerTextView!!.id
    }


    override val statusContainer: ViewGroup =
        FieldViewFactory.createSideContainer(context, resources)
    override val leftIcon: ImageView = FieldViewFactory.createLinearIcon(context)

    /**
     * The icon is added after initFromTdField has added the label, so the child order is label,
     * icon, then status container.
     */
    init {
        initFromTdField()
        addView(leftIcon)
        this.statusContainer.addView(this.lockedIcon)
        this.addAsyncIcons(this.statusContainer)
        this.addView(this.statusContainer)
        applyViewOnlyOption()
        validateIfEligible()
        checkContainerAndField(tdField)
    }

    private fun initValues() {
        initDayValues()
        initHourMinuteValues()
    }

    /**
     * The day keys stay untranslated so that indexOfString can find "Tomorrow" in them; dayLabels
     * holds the localized strings the day picker shows.
     */
    private fun initDayValues() {
        if (hasNextAvailableOption) {
            dayValues = arrayOf<String>("ASAP", "Today", "Tomorrow")
            dayLabels = arrayOf<String>(
                GardafenSdk.sdkHelper.getLocalizedString(dayValues[0]),
                GardafenSdk.sdkHelper.getLocalizedString(dayValues[1]), GardafenSdk.sdkHelper.getLocalizedString(dayValues[2])
            )
        } else {
            dayValues = arrayOf<String>("Today", "Tomorrow")
            dayLabels = arrayOf<String>(
                GardafenSdk.sdkHelper.getLocalizedString(dayValues[0]),
                GardafenSdk.sdkHelper.getLocalizedString(dayValues[1])
            )
        }
    }

    /**
     * Maps 0 and 12 to 12 and 13..23 to 1..11, for example 21 becomes 9.
     */
    private fun to12Hour(hour: Int): Int {
        val hour12 = hour % 12
        return if (hour12 != 0) hour12 else 12
    }

    private fun to12HourIfNeeded(hour: Int): Int {
        return if (!has24HoursFormat) to12Hour(hour) else hour
    }

    /**
     * In the 24-hour list, entry i holds hour i for 1..23 and the last entry is "00". In the
     * 12-hour list, entry i holds i for 1..12.
     */
    private fun initHourMinuteValues() {
        if (has24HoursFormat) {
            hourValues = arrayOf<String>(
                " ",
                "1",
                "2",
                "3",
                "4",
                "5",
                "6",
                "7",
                "8",
                "9",
                "10",
                "11",
                "12",
                "13",
                "14",
                "15",
                "16",
                "17",
                "18",
                "19",
                "20",
                "21",
                "22",
                "23",
                "00"
            )
            minuteValues = arrayOf<String>(" ", "00", "20", "40")
            amPmValues = arrayOf<String>(" ")
            amPmLabels = arrayOf<String>(" ")
            hoursInDay = 24
            minutesInHour = 40
        } else {
            hourValues = arrayOf<String>(
                " ",
                "1",
                "2",
                "3",
                "4",
                "5",
                "6",
                "7",
                "8",
                "9",
                "10",
                "11",
                "12"
            )
            minuteValues = arrayOf<String>(" ", "00", "15", "30", "45")
            amPmValues = arrayOf<String>(" ", "AM", "PM")
            amPmLabels = arrayOf<String>(
                " ",
                GardafenSdk.sdkHelper.getLocalizedString("AM"),
                GardafenSdk.sdkHelper.getLocalizedString("PM")
            )
            hoursInDay = 12
            minutesInHour = 45
        }
    }

    /**
     * Reads the label as it stands, which after updateDisplayText is the translated form. The
     * setter notifies itemChangedListener on every write.
     */
    override var text: String
        get() {
        if (datePickerTextView != null && datePickerTextView!!.text != null) {
            return datePickerTextView!!.text.toString()
        }
        return ""
    }
        set(value) {
        datePickerTextView?.text = value
        itemChangedListener?.onItemChanged()
    }

    /**
     * Returns the controller's subtitle when it is non-blank, and null when there is no controller
     * or the subtitle is blank.
     */
    val timeZone: String?
        get() {
            val chatController = controller
            if (chatController != null) {
                val controllerTimeZone = chatController.subtitle
                if (!controllerTimeZone.isNullOrBlank()) {
                    return controllerTimeZone
                }
            }
            return null
        }

    /**
     * Storing the value alone would not move the selection; the resync recomputes the indices and
     * the label.
     */
    override fun setRawFieldValue(value: String?) {
        rawValue = value
        syncSelectionFromText()
    }

    /**
     * Passes the label text through FieldUtils.formatTimeZoneText with the controller's subtitle.
     * It requires a non-null controller.
     */
    override fun getRawText(): String {
        val text = this.text
        return FieldUtils.formatTimeZoneText(text, controller!!.subtitle, has24HoursFormat)
    }

    override fun setContainerEnabled(enabled: Boolean) {
        super.setContainerEnabled(enabled)
        if (datePickerTextView != null) {
            datePickerTextView!!.isEnabled = enabled
        }
    }

    override fun setContainerFocusable(v: Boolean) {
        if (datePickerTextView != null) {
            datePickerTextView!!.isFocusable = v
        }
    }

    override fun setContainerFocusableInTouchMode(v: Boolean) {
        if (datePickerTextView != null) {
            datePickerTextView!!.isFocusableInTouchMode = v
        }
    }

    /**
     * Only later computations use the new delay; the current selection and label are not
     * recomputed here.
     */
    override fun setTimeInterval(interval: Float) {
        timeInterval = interval
    }

    /**
     * Updates the pickers after a selection so that only the current or a later time can be
     * chosen: the hour, minute and AM/PM pickers cascade to the values closest to the current
     * time, and a time past the maximum hour moves the day to "Tomorrow".
     */
    private fun dateWasSelected() {
        // Choosing ASAP resets the hour, minute and AM/PM pickers to their blank entry at index 0,
        // and no time bounds apply.
        if (hasNextAvailableOption && dayPicker!!.value == 0) {
            if (hourPicker!!.value != 0) {
                hourPicker!!.setPosition(0)
            }
            if (minutePicker!!.value != 0) {
                minutePicker!!.setPosition(0)
            }
            if (amPmPicker!!.value != 0) {
                amPmPicker!!.setPosition(0)
            }
            updateDisplayText()
            return
        }

        val dayIndex: Int
        var hour: Int
        var minute: Int
        // "Today" sits at day index 1 with ASAP and at 0 without it. Its earliest time is now plus
        // the delay, in the controller's zone, raised to minHour when earlier.
        if (hasNextAvailableOption && dayPicker!!.value == 1
            || !hasNextAvailableOption && dayPicker!!.value == 0
        ) {
            val currentDateTime = DateTime(System.currentTimeMillis())
            val dateTime = adjustForTimeZoneAndInterval(currentDateTime)

            val clampedTimes = clampToMinHour(dateTime.hourOfDay, dateTime.minuteOfHour)
            hour = clampedTimes[0]
            minute = clampedTimes[1]

            // see if the schedule delay has moved the date over by one day
            dayIndex = if (dateTime.dayOfWeek != dateTime.minusSeconds(this.timeInterval.toInt()).dayOfWeek) {
                // move the date to tomorrow
                indexOfString("Tomorrow", dayValues)
            } else {
                0
            }
        } else if (hasNextAvailableOption && dayPicker!!.value == 2 || !hasNextAvailableOption
            && dayPicker!!.value == 1
        ) {
            // For "Tomorrow", the earliest time is minHour, and minute holds the "00" index (1).
            // ceil(1/15f) = 1 then picks the "00" entry again.
            hour = minHour
            minute = this.defaultMinuteIndex
            dayIndex = 0
        } else {
            hour = 0
            minute = 0
            dayIndex = 0
        }
        var amPm = getAmPmLabel(hour)

        var hourIndex = indexOfNumericValue(to12HourIfNeeded(hour), hourValues)
        // minute is minutes past the hour here. For example, 16 gives ceil(16/15) = 2, and the
        // ASAP shift further down turns that into index 3, "30".
        var minuteIndex = ceil(minute / 15f).toInt()
        var amPmIndex = getAmPmIndex(amPm)

        val maxHourAMPM = getAmPmLabel(maxHour)
        val maxHourIndex = indexOfNumericValue(to12HourIfNeeded(maxHour), hourValues)
        // The AM/PM half that holds maxHour, already shifted into picker positions. In 12-hour
        // mode with maxHour 21 and ASAP, that is PM (2) + 1 = 3.
        val maxAmPmIndex = getAmPmIndex(maxHourAMPM) + this.nextAvailableIndex

        // Past the last minute entry, the earliest hour moves up one entry and wraps from the end
        // of the list to "1". At hour 11 (12-hour mode) the half changes: 11 AM becomes 12 PM, and
        // 11 PM moves the day to tomorrow at minHour AM with "00".
        if (minute >= minutesInHour) {
            hourIndex += 1
            if (hourIndex == hourValues.size) {
                hourIndex = indexOfNumericValue(1, hourValues)
            }

            if (to12HourIfNeeded(hour) == hoursInDay - 1) {
                if (amPm == "AM") {
                    // Hour should be set 1 hour later
                    hour = hoursInDay
                    amPm = "PM"
                } else {
                    dayPicker!!.setPosition(indexOfString("Tomorrow", dayValues))
                    hour = minHour
                    amPm = "AM"
                    if (hour <= 0) {
                        hour = 0
                    }
                }
                // Set minutes to "00"
                minute = this.defaultMinuteIndex
                hourIndex = indexOfNumericValue(to12HourIfNeeded(hour), hourValues)
                minuteIndex = ceil(minute / 15f).toInt()
                amPmIndex = getAmPmIndex(amPm)
            } else {
                minuteIndex = 0
            }
        }

        if (amPmPicker!!.value == this.nextAvailableIndex + 1 && amPmIndex == 0) {
            hourIndex = this.nextAvailableIndex
            minuteIndex = 0
        }

        // This applies when the earliest hour falls on the 12 entry (12-hour mode). Hour 0 and
        // hour 12 both show as 12, so the lower hour bound drops to the first selectable index
        // unless the AM/PM picker is on PM for hour 0 or on AM for hour 12. The minute bound is
        // cleared unless the hour picker is already on 12.
        if (to12HourIfNeeded(hour) == hoursInDay) {
            if ((hourPicker!!.value != 0 || minutePicker!!.value != 0)
                || (amPmPicker!!.value != 0 || !hasNextAvailableOption)
            ) {
                if (hour == 0) {
                    if (amPmPicker!!.value != indexOfString("PM", amPmValues)) {
                        hourIndex = this.nextAvailableIndex
                    }
                } else if (hour == hoursInDay) {
                    if (amPmPicker!!.value != indexOfString("AM", amPmValues)) {
                        hourIndex = this.nextAvailableIndex
                    }
                }
            }
            val defaultHourIndex = indexOfNumericValue(12, hourValues)
            if (hourPicker!!.value != defaultHourIndex) {
                if ((hourPicker!!.value != 0 || minutePicker!!.value != 0)
                    || (amPmPicker!!.value != 0 || !hasNextAvailableOption)
                ) {
                    if (amPm == "PM") {
                        if (amPmPicker!!.value != indexOfString("AM", amPmValues)) {
                            minuteIndex = 0
                        }
                    } else {
                        minuteIndex = 0
                    }
                }
            }
        } else {
            // An hour picked later than the earliest hour may take any minute, so the minute bound
            // is cleared.
            if (hourPicker!!.value > hourIndex) {
                minuteIndex = 0
            }
        }

        // The earlier index math counts from 0 on the arrays; with ASAP the minute and AM/PM
        // bounds move up one position. The hour bound is not shifted.
        minuteIndex += this.nextAvailableIndex
        amPmIndex += this.nextAvailableIndex

// Handle case that rolls over to "Tomorrow"
        if ((maxAmPmIndex == amPmIndex && to12HourIfNeeded(hour) != hoursInDay)
            && ((hourIndex == maxHourIndex && minute != 0) || maxHourIndex < hourIndex)
        ) {
            val tomorrowAmPm = getAmPmLabel(minHour)
            dayPicker!!.setPosition(indexOfString("Tomorrow", dayValues))
            hourIndex = indexOfNumericValue(to12HourIfNeeded(minHour), hourValues)
            amPmIndex = getAmPmIndex(tomorrowAmPm) + this.nextAvailableIndex
            minuteIndex = this.nextAvailableIndex
            hourPicker!!.setPosition(hourIndex)
            minutePicker!!.setPosition(minuteIndex)
            amPmPicker!!.setPosition(amPmIndex)
            updateDisplayText()
            return  //early return
        }

// Handle normal case
        if (hourPicker!!.value < hourIndex) {
            hourPicker!!.setPosition(hourIndex)
            minutePicker!!.setPosition(this.nextAvailableIndex)
        } else if (hourPicker!!.value == hourValues.size - 1) {
            if (amPm == "AM") {
                if (hour == 0 && minute < minutesInHour
                    || amPmPicker!!.value != indexOfString("AM", amPmValues)
                ) {
                    //like now, or
                    //already at tomorrow, don't need to force to next amPm
                } else {
                    //has 'now' cascaded to next amPm or value is 12
                    amPmPicker!!.setPosition(indexOfString("PM", amPmValues))
                }
            } else if (amPm == "PM") {
                if (hour == 12 && minute < minutesInHour) {
                    //like now
                } else {
                    //now has cascaded to next part
                    hourPicker!!.setPosition(maxHourIndex)
                    minutePicker!!.setPosition(this.nextAvailableIndex)
                }
            }
        } else if (hourPicker!!.value >= maxHourIndex) {
            // An hour at or past maxHour in the maxHour half is clamped to maxHour with "00"
            // minutes.
            if (amPmPicker!!.value == maxAmPmIndex) {
                hourPicker!!.setPosition(maxHourIndex)
                minutePicker!!.setPosition(this.defaultMinuteIndex)
            }
        }

        // Each remaining picker is raised to its lower bound but never lowered, so a later choice
        // the user made is kept.
        if (minutePicker!!.value < minuteIndex) {
            minutePicker!!.setPosition(minuteIndex)
        }
        if (amPmPicker!!.value < amPmIndex) {
            amPmPicker!!.setPosition(amPmIndex)
        }
        if (dayPicker!!.value < dayIndex) {
            dayPicker!!.setPosition(dayIndex)
        }
        updateDisplayText()
    }

    private val nextAvailableIndex: Int
        get() {
            return if (hasNextAvailableOption) 1 else 0
        }

    /**
     * Any hour from 12 to 23 counts as PM. In 24-hour mode this returns the single blank entry.
     */
    private fun getAmPmLabel(hour: Int): String {
        if (has24HoursFormat) {
            return " "
        }
        return if (hour >= 12) "PM" else "AM"
    }

    /**
     * Returns the position of AM (1) or PM (2) in amPmValues without the ASAP shift, or 0 in
     * 24-hour mode. Any label other than "AM" gives 2.
     */
    private fun getAmPmIndex(amPm: String): Int {
        if (has24HoursFormat) {
            return 0
        }
        return if (amPm == "AM") 1 else 2
    }

    /**
     * DateTime(millis) uses the device zone. Joda's forID throws for an unrecognized ID, and then
     * that zone is kept. The delay is added after the zone change, so for example 20:30 with 3600
     * seconds gives 21:30 in the controller's zone.
     */
    private fun adjustForTimeZoneAndInterval(dateTime: DateTime): DateTime {
        val controllerTimeZone = controller!!.subtitle
        var dateTimeZone: DateTimeZone? = null
        try {
            dateTimeZone = DateTimeZone.forID(controllerTimeZone)
        } catch (e: Exception) {
            // an unknown time zone keeps the current one
        }
        var adjustedDateTime = dateTime
        if (dateTimeZone != null) {
            adjustedDateTime = adjustedDateTime.withZone(dateTimeZone)
        }
        return adjustedDateTime.plusSeconds(this.timeInterval.toInt())
    }

    /**
     * Returns the index of the entry whose numeric value equals 'value', or -1 if there is none.
     */
    private fun indexOfNumericValue(value: Int, values: Array<String>): Int {
        for (i in values.indices) {
            if (FieldUtils.toIntValue(values[i]) == value) {
                return i
            }
        }
        return -1
    }

    /**
     * Returns -1 when the entry is absent. For example, "AM" and "PM" are not in the 24-hour AM/PM
     * array.
     */
    private fun indexOfString(value: String, values: Array<String>): Int {
        for (i in values.indices) {
            if (values[i] == value) {
                return i
            }
        }

        return -1
    }

    /**
     * The returned minute is the "00" index (1), not a minute value, whenever the hour is raised.
     * For example, with minHour 7, the time 5:40 gives [7, 1], and callers that apply ceil(minute
     * / 15f) get back index 1, "00".
     */
    private fun clampToMinHour(hour: Int, minute: Int): IntArray {
        var hour = hour
        var minute = minute
        if (hour < minHour) {
            hour = minHour
            minute = this.defaultMinuteIndex
        }
        return intArrayOf(hour, minute)
    }

    @SuppressLint("SetTextI18n")
    private fun updateDisplayText() {
        var dayText: String? = null
        var hourText: String? = null
        var minuteText: String? = null
        var amPmText: String? = null

        // A picker's live value, when one exists, overrides the stored index, and the index is
        // updated to match. Before the first dialog, the stored index is used as is.
        selectedDayIndex = if (dayPicker != null) dayPicker!!.value else selectedDayIndex
// return first item if index is not found
        dayText =
            if (selectedDayIndex < 0 || selectedDayIndex > dayValues.lastIndex) dayValues.first()
            else dayValues[selectedDayIndex]

        selectedHourIndex =
            if (hourPicker != null) hourPicker!!.value else selectedHourIndex
// return first item if index is not found
        hourText =
            if (selectedHourIndex < 0 || selectedHourIndex > hourValues.lastIndex) hourValues.first()
            else hourValues[selectedHourIndex]

        selectedMinuteIndex =
            if (minutePicker != null) minutePicker!!.value else selectedMinuteIndex
// return first item if index is not found
        minuteText =
            if (selectedMinuteIndex < 0 || selectedMinuteIndex > minuteValues.lastIndex) minuteValues.first()
            else minuteValues[selectedMinuteIndex]

        selectedAmPmIndex =
            if (amPmPicker != null) amPmPicker!!.value else selectedAmPmIndex
// return first item if index is not found
        amPmText =
            if (selectedAmPmIndex < 0 || selectedAmPmIndex > amPmValues.lastIndex) amPmValues.first()
            else amPmValues[selectedAmPmIndex]

        // Setting text notifies itemChangedListener while the label holds the untranslated text.
        // The label is then replaced by the translated text with no second notification, so text
        // reads back the translated form.
        if (hasNextAvailableOption && dayText == dayValues[0]) {
            text = "As soon as possible"
            datePickerTextView?.text = GardafenSdk.sdkHelper.getLocalizedString("As soon as possible")
        } else {
            // Example in 12-hour mode: day 2, hour 7, minute 1, AM/PM 1 without ASAP gives
            // "Tomorrow, 7:00 AM".
            text = dayText + ", " + hourText + ":" + minuteText + " " + amPmText
            datePickerTextView?.text = GardafenSdk.sdkHelper.getLocalizedString(dayText)
                .toString() + ", " + hourText + ":" + minuteText + " " + GardafenSdk.sdkHelper.getLocalizedString(
                amPmText)
        }
    }

    /**
     * The "00" entry is at index 1 in both minute arrays, so this is 1 in either format.
     */
    private val defaultMinuteIndex: Int
        get() {
            return indexOfString("00", minuteValues)
        }

    /**
     * Each call builds a new dialog and replaces the four picker references. Each picker starts at
     * the stored selected index, and each change calls back into dateWasSelected.
     */
    fun showDatePickerDialog() {
        // set up date picker
        val mHandler = Handler(Looper.getMainLooper())
        val dialog = Dialog(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar)
        dialog.setContentView(LayoutIds.datepicker_dialog)
        // The 500 ms delay lets the shown dialog settle before accessibility focus is moved to the
        // header.
        dialog.setOnShowListener { dialogInterface ->
            mHandler.postDelayed(Runnable {
                val firstChoiceView = dialog.findViewById<View>(Ids.datepicker_header)
                firstChoiceView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
            }, 500)
        }
        // The controller learns of the closing 500 ms after dismissal; this needs a non-null
        // controller.
        dialog.setOnDismissListener { dialogInterface ->
            mHandler.postDelayed(Runnable { controller!!.onDatePickerClosed() }, 500)
        }
        dialog.show()

        closeButton = dialog.findViewById(Ids.datepicker_close)

        // The header text is set only when the close button exists in the layout.
        if (closeButton != null) {
            closeButton!!.setOnClickListener(View.OnClickListener { dialog.dismiss() })
            // Improve accessibility by adding header view
            headerText = dialog.findViewById(Ids.datepicker_header)
            if (headerText != null) {
                headerText!!.text = instructionText
            }
        }

        // set up the pickers; -1710619 is the divider color
        dayPicker = setupDaySpinner(
            dialog.findViewById(Ids.datepicker_day), dayValues, dayLabels, selectedDayIndex, -1710619,
            this::dateWasSelected
        )

        hourPicker = setupHourSpinner(
            dialog.findViewById(Ids.datepicker_hour), hourValues, selectedHourIndex, -1710619,
            this::dateWasSelected
        )

        minutePicker = setupMinuteSpinner(
            dialog.findViewById(Ids.datepicker_minute), minuteValues, selectedMinuteIndex, -1710619,
            this::dateWasSelected
        )

        amPmPicker = setupAmPmSpinner(
            dialog.findViewById(Ids.datepicker_amPm), amPmValues, amPmLabels, selectedAmPmIndex, -1710619,
            this::dateWasSelected
        )
    }

    /**
     * This only restyles the dialog views that have been created. Fields still null because no
     * dialog was shown are skipped.
     */
    override fun refreshFonts() {
        closeButton?.let { TextStyle.setFont(it, FontStyles.mediumFont()) }
        headerText?.let { TextStyle.setFont(it, FontStyles.lightFont()) }
        if (dayPicker != null) {
            dayPicker!!.refresh()
        }
        if (hourPicker != null) {
            hourPicker!!.refresh()
        }
        if (minutePicker != null) {
            minutePicker!!.refresh()
        }
        if (amPmPicker != null) {
            amPmPicker!!.refresh()
        }
    }

    override fun syncSelectionFromText() {
        // With the ASAP option, a blank value keeps the current indices; on first use they are -1,
        // which shows "As soon as possible".
        if (rawValue.isNullOrBlank()) {
            if (hasNextAvailableOption) {
                updateDisplayText()
                return
            }

            // This repeats the "Today" bound from dateWasSelected without picker values and stores
            // the result as the initial indices. There is no ASAP shift, because the ASAP case
            // returned above.
            val dateTime = adjustForTimeZoneAndInterval(DateTime(System.currentTimeMillis()))

            val clampedTimes = clampToMinHour(dateTime.hourOfDay, dateTime.minuteOfHour)
            val hour = clampedTimes[0]
            var minute = clampedTimes[1]
            val amPm = getAmPmLabel(hour)
            val hour12 = to12HourIfNeeded(hour)

            var hourIndex = indexOfNumericValue(hour12, hourValues)
            var minuteIndex: Int = ceil(minute / 15f).toInt()
            var amPmIndex = getAmPmIndex(amPm)

            val maxHourAMPM = getAmPmLabel(maxHour)
            val maxHourIndex =
                indexOfNumericValue(to12HourIfNeeded(maxHour), hourValues)
            val maxAmPmIndex = getAmPmIndex(maxHourAMPM)

            // Past maxHour in the same half moves the selection to tomorrow at minHour, with the
            // "00" minute and minute index 0.
            if (maxAmPmIndex == amPmIndex && hour12 != hoursInDay
                && (hourIndex == maxHourIndex && minute != 0 || maxHourIndex < hourIndex)
            ) {
                // Overflow to tomorrow
                selectedDayIndex = indexOfString("Tomorrow", dayValues)
                hourIndex = indexOfNumericValue(to12HourIfNeeded(minHour), hourValues)
                amPmIndex = getAmPmIndex(getAmPmLabel(minHour))
                minute = defaultMinuteIndex
                minuteIndex = 0
            }

            // As in dateWasSelected, a minute past the last entry advances the hour. At 11 the
            // half flips: AM becomes PM, and PM moves the day to tomorrow with AM/PM index 0.
            if (minute >= minutesInHour) {
                hourIndex += 1
                if (hourIndex == hourValues.size) {
                    hourIndex = indexOfNumericValue(1, hourValues)
                }

                if (hour12 == hoursInDay - 1) {
                    if (amPm == "AM") {
                        amPmIndex = getAmPmIndex("PM")
                    } else {
                        selectedDayIndex = indexOfString("Tomorrow", dayValues)
                        amPmIndex = 0
                    }
                }
                minuteIndex = 0
            }

            selectedHourIndex = hourIndex
            selectedMinuteIndex = minuteIndex
            selectedAmPmIndex = amPmIndex
            updateDisplayText()
        } else {
            // The ASAP text has no date to parse, so only the label is refreshed.
            if (rawValue != "As soon as possible") {
// calculate the index of the date selected
                try {
                    val dateTime = FieldUtils.parseDateTime(rawValue)!!

                    val controllerTimeZone = controller!!.subtitle
                    var dateTimeZone: DateTimeZone?
                    try {
                        dateTimeZone = DateTimeZone.forID(controllerTimeZone)
                    } catch (e: Exception) {
                        dateTimeZone = DateTimeZone.getDefault()
                    }

                    val selectedDateTime = dateTime.withZone(dateTimeZone)
                    val currentDateTime = DateTime(System.currentTimeMillis())
                    // The day index counts calendar days from today to the stored date, both in
                    // the controller's zone, plus the ASAP shift. For example, tomorrow without
                    // ASAP gives 1, and with ASAP gives 2.
                    val dayIndex =
                        Days.daysBetween(currentDateTime.withZone(dateTimeZone).toLocalDate(),
                            selectedDateTime.toLocalDate()).days + nextAvailableIndex
                    // Minute 0 maps to the "00" entry; any other minute is matched by value. A
                    // minute not in the list gives -1, which updateDisplayText shows as the first
                    // entry.
                    val minuteIndex =
                        if (selectedDateTime.minuteOfHour == 0) indexOfString(
                            "00",
                            minuteValues
                        )
                        else indexOfNumericValue(selectedDateTime.minuteOfHour, minuteValues)
                    val amPmValue = getAmPmLabel(selectedDateTime.hourOfDay)
                    val hourIndex = indexOfNumericValue(
                        to12HourIfNeeded(selectedDateTime.hourOfDay), hourValues)
                    val amPmIndex = indexOfString(amPmValue, amPmValues)
                    this.selectedDayIndex = dayIndex
                    this.selectedHourIndex = hourIndex
                    this.selectedMinuteIndex = minuteIndex
                    this.selectedAmPmIndex = amPmIndex
                } catch (ex: Exception) {
                    // an unparsable value keeps the current selection
                }
            }
            updateDisplayText()
        }
    }
}
