/*
 * Adds a time picker to the date field: it reads hour limits, a minute step and a list of
 * selections, and builds the selectable times for a chosen day. The start and end dates bound the
 * first and last day, and minHour and maxHour bound the days in between. A date is selectable only
 * when it falls within the range and its list of times is not empty.
 */
package datefield

import org.joda.time.DateTime
import org.joda.time.LocalDateTime
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import app.ui.TdLog as AppLog
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

class TimeRangeField(fieldData: JSONObject, timezone: TimeZone) :
    DateField(fieldData, timezone) {

    val timePickerTitle: String

    private val minHour: Int //Ignored if date is start_date
    private val maxHour: Int //Ignored if date is end_date
    private val minuteIncrement: Int

    lateinit var placeholders: Array<String?>
    lateinit var nameValues: Array<String?>

    init {
        timePickerTitle = fieldData.optString("time_picker_title")
        minHour = fieldData.optInt("min_hour", 0)
        maxHour = fieldData.optInt("max_hour", 23)
        minuteIncrement = fieldData.optInt("minute_increment", 15)

        // If selections is missing, both arrays stay uninitialised and reading them throws. If an
        // entry lacks a key, the arrays exist, but that slot and all later slots stay null.
        try {
            val selectionsArr: JSONArray = fieldData.getJSONArray("selections")
            placeholders = arrayOfNulls(selectionsArr.length())
            nameValues = arrayOfNulls(selectionsArr.length())

            for (i in 0 until selectionsArr.length()) {
                val selection: JSONObject = selectionsArr.getJSONObject(i)
                placeholders[i] = selection.getString("placeholder")
                nameValues[i] = selection.getString("name")
            }
        } catch (e: JSONException) {
            AppLog.error(this, "Selections not found: " + fieldData)
            AppLog.error(this, e.message)
        }

    }

    private fun isSameDay(cal1: Calendar, cal2: Calendar): Boolean {
        return cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
    }

    /**
     * Formats only the hour and minute of the Calendar, in the short time style.
     */
    fun getTime(selectedDay: Calendar): String {
        val formatter: DateTimeFormatter = DateTimeFormat.shortTime()

        return LocalDateTime()
            .withHourOfDay(selectedDay.get(Calendar.HOUR_OF_DAY))
            .withMinuteOfHour(selectedDay[Calendar.MINUTE])
            .toString(formatter)
    }

    fun getTimeList(selectedDay: Calendar): List<String> {
        //Depending on what day is selected get the start and end times
        var startTime: LocalDateTime = if (isSameDay(selectedDay, startDate)) {
            LocalDateTime()
                .withHourOfDay(startDate[Calendar.HOUR_OF_DAY])
                .withMinuteOfHour(startDate[Calendar.MINUTE])
        } else {
            LocalDateTime()
                .withHourOfDay(minHour)
                .withMinuteOfHour(0)
        }

        val endTime: LocalDateTime = if (isSameDay(selectedDay, endDate)) {
            LocalDateTime()
                .withHourOfDay(endDate[Calendar.HOUR_OF_DAY])
                .withMinuteOfHour(endDate[Calendar.MINUTE])
        } else {
            LocalDateTime()
                .withHourOfDay(maxHour)
                .withMinuteOfHour(0)
        }

        //Build the list of times
        val allTimes: MutableList<String> = ArrayList()
        val formatter: DateTimeFormatter = DateTimeFormat.shortTime()
        // The end is inclusive: minHour 9, maxHour 11 and step 15 give nine entries, 9:00 through
        // 11:00. A start later than the end gives an empty list.
        while (startTime.isBefore(endTime) || startTime.isEqual(endTime)) {
            allTimes.add(startTime.toString(formatter))
            startTime = startTime.plusMinutes(minuteIncrement)
        }
        return allTimes
    }

    override fun isDateSelectable(date: Date): Boolean {
        val otherDateTime = DateTime(date)
        // Start and end days are matched by day of year, and days strictly between them are
        // compared by instant.
        val withinTimeRange: Boolean = otherDateTime.dayOfYear == startDate.get(Calendar.DAY_OF_YEAR) ||
                otherDateTime.dayOfYear == endDate.get(Calendar.DAY_OF_YEAR) ||
                (date.after(startDate.time) && date.before(endDate.time))

        val c = Calendar.getInstance()
        c.time = date
        // A day inside the range whose time window is empty is still not selectable.
        val hasAvailableTimes = !getTimeList(c).isEmpty()

        return withinTimeRange && hasAvailableTimes
    }
}
