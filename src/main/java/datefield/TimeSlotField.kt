/*
 * Maps each date string in time_slots to its times, formatted as short clock times in the field's
 * timezone, and keeps the JSON order. A date is selectable only when the map has an entry for it.
 */
package datefield

import org.json.JSONArray
import org.json.JSONObject
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.LinkedHashMap
import java.util.TimeZone

class TimeSlotField(fieldData: JSONObject, timezone: TimeZone) :
    DateField(fieldData, timezone) {

    val timeFormat: DateFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT)
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd")

    private val timesMap: MutableMap<String, List<String>> = LinkedHashMap()

    init {
        timeFormat.timeZone = timezone
        dateFormat.timeZone = timezone
        //match time slots to dates

        val timeSlotsArr: JSONArray = fieldData.getJSONArray("time_slots")
        for (i in 0 until timeSlotsArr.length()) {
            val timeSlot: JSONObject = timeSlotsArr.getJSONObject(i)
            val times: MutableList<String> = ArrayList()

            val timesArray: JSONArray = timeSlot.getJSONArray("times")
            for (j in 0 until timesArray.length()) {
                val raw = timesArray.getString(j)
                val parsed = try {
                    iso8601Format.parse(raw)
                } catch (e: ParseException) {
                    // The retry removes the colon from a trailing offset, so +05:30 becomes +0530,
                    // which the Z pattern accepts. A second failure propagates.
                    iso8601Format.parse(raw.replace(Regex("([+-]\\d{2}):(\\d{2})$"), "$1$2"))
                }
                val time = timeFormat.format(parsed)
                times.add(time)
            }
            val date: String = timeSlot.getString("date")

            timesMap[date] = times
        }
    }

    /**
     * Gives null for a date with no slots. Dates are looked up as yyyy-MM-dd in the field
     * timezone.
     */
    fun getTimesForDay(date: Date): List<String>? {
        val dateStr: String = dateFormat.format(date)
        return timesMap[dateStr]
    }

    override fun isDateSelectable(date: Date): Boolean {
        val dateStr: String = dateFormat.format(date)
        return timesMap.containsKey(dateStr)
    }
}
