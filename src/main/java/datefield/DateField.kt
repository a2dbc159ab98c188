/*
 * Reads start_date and end_date from the JSON field data into Calendars set to the given timezone.
 * Subclasses override the per-date selectability check, which accepts every date by default.
 */
package datefield

import org.json.JSONObject
import app.ui.TdLog as AppLog
import app.ui.ScheduleCalculator
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

open class DateField(fieldData: JSONObject, val timezone: TimeZone) {

    val iso8601Format: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
    val startDate: Calendar
    val endDate: Calendar

    init {
        startDate = parseDate(fieldData.optString("start_date"), false)
        endDate = parseDate(fieldData.optString("end_date"), true)
        iso8601Format.timeZone = TimeZone.getTimeZone("UTC")
        startDate.timeZone = timezone
        endDate.timeZone = timezone
    }

    /**
     * A missing or blank value gives the current time. An unparseable value is logged and also
     * gives the current time, moved one week ahead for the end date.
     */
    private fun parseDate(date: String?, isEndDate: Boolean): Calendar {
        val calendar = Calendar.getInstance()
        if (date == null || date.isBlank()) return calendar
        val dateString = ScheduleCalculator.stripColon(date)
        try {
            calendar.time = iso8601Format.parse(dateString)!!
        } catch (pe: ParseException) {
            AppLog.error(this, "Failed to parse calendar date: " + dateString)
            if (isEndDate) {
                calendar.add(Calendar.WEEK_OF_YEAR, 1)
            }
        }

        return calendar
    }

    open fun isDateSelectable(date: Date): Boolean {
        // Every date is selectable by default
        return true
    }
}
