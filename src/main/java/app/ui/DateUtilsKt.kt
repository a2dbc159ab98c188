/*
 * Compares Joda DateTime values by calendar day or week after truncating both sides to the start
 * of their own day, so the time of day does not change the result.
 */
package app.ui

import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.Weeks

private fun daysBetweenStartOfDay(date1: DateTime, date2: DateTime): Days {
    return Days.daysBetween(date1.withTimeAtStartOfDay(), date2.withTimeAtStartOfDay())
}

fun DateTime.isBeforeDate(dateTime: DateTime): Boolean {
    // Returns true when the argument's day is earlier than the receiver's, because daysBetween is
    // negative only then.
    return daysBetweenStartOfDay(this, dateTime).days < 0
}

private fun weeksBetweenStartOfDay(date1: DateTime, date2: DateTime): Weeks {
    return Weeks.weeksBetween(date1.withTimeAtStartOfDay(), date2.withTimeAtStartOfDay())
}

fun DateTime.isSameWeekAsNow(): Boolean {
    val nowDate = DateTime.now()
    // Counts whole weeks between the days, so it is true whenever they are under seven days apart
    // in either direction, even across a calendar week boundary.
    return weeksBetweenStartOfDay(this, nowDate) == Weeks.ZERO
}

fun DateTime.isSameDay(dateTime: DateTime): Boolean {
    return daysBetweenStartOfDay(this, dateTime) == Days.ZERO
}

fun DateTime.isToday(): Boolean {
    val todayDate = DateTime.now()
    val days = daysBetweenStartOfDay(this, todayDate)
    return days == Days.ZERO
}

fun DateTime.isYesterday(): Boolean {
    val todayDate = DateTime.now()
    // Requires exactly one day from the receiver to now, meaning the receiver falls on the
    // previous day.
    return daysBetweenStartOfDay(this, todayDate).days == 1
}
