/*
 * Turns a date string into a short relative label or a clock time for display. formatRelativeDate
 * parses with the SDK field parser and passes the result to formatRelativeDateBetween. That
 * function compares it with the current moment and picks a localized phrase, a short weekday name
 * or a MM/dd/YYYY date. formatTimeOfDay formats as hh:mm a, first trying the caller's pattern and
 * then the same SDK parser.
 */
package app.ui

import com.gardafen.members.sdk.SdkCore as MembersSdk
import com.gardafen.members.sdk.utils.FieldUtils as Misc
import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.Hours
import org.joda.time.Minutes
import org.joda.time.format.DateTimeFormat

fun formatRelativeDate(dateString: String): String {
    val date = Misc.parseDateTime(dateString)
    return formatRelativeDateBetween(date)
}

private fun formatRelativeDateBetween(
    date: DateTime?,
    currentDate: DateTime = DateTime()
): String {
    // An unparsable input arrives here as null and yields an empty label.
    if (date == null) {
        return ""
    }

    // Handle Case 1: days delta
    val daysDelta = Days.daysBetween(
        date.withZone(currentDate.zone).toLocalDate(),
        currentDate.toLocalDate()
    ).days
    // Days are counted between calendar dates in the current zone, so 23:50 the previous evening
    // against 00:10 now gives 1 and reads Yesterday, and a future date gives a negative count and
    // falls to the plain date.
    return when (daysDelta) {
        0 -> {
            // Handle Case 1A: same day
            val minutesDelta = Minutes.minutesBetween(date, currentDate).minutes
            // Under one minute reads Just now, and 61 minutes or more switch to whole hours, so
            // 150 minutes gives 2 hours ago.
            when (minutesDelta) {
                0 -> MembersSdk.sdkHelper.getLocalizedString("Just now")
                in 1..60 -> MembersSdk.sdkHelper
                    .getLocalizedString("%s minutes ago", minutesDelta)
                else -> MembersSdk.sdkHelper.getLocalizedString(
                    "%s hours ago",
                    Hours.hoursBetween(date, currentDate).hours
                )
            }
        }
        1 -> {
            // Handle Case 1B: yesterday
            MembersSdk.sdkHelper.getLocalizedString("Yesterday")
        }
        in 2..7 -> {
            // Handle Case 1C: last few days
            if (date.weekOfWeekyear() == currentDate.weekOfWeekyear())
                MembersSdk.sdkHelper.getLocalizedString(date.dayOfWeek().asShortText)
            else
                date.toString("MM/dd/YYYY")
        }
        else -> {
            // Handle Case 1D: over a week ago
            date.toString("MM/dd/YYYY")
        }
    }
}

fun formatTimeOfDay(dateString: String?, format: String?): String {
    if (dateString.isNullOrEmpty())
        return DateTime().toString("hh:mm a")

    val date = try {
        DateTimeFormat.forPattern(format).parseDateTime(dateString)
    } catch (e: Exception) {
        Misc.parseDateTime(dateString)
    }

    return date?.toString("hh:mm a") ?: ""
}
