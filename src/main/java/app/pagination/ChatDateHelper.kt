/*
 * Keeps day delimiter labels in a chat container in step with its message views. updateDelimiters
 * walks the children once, in order. For each message it parses the timestamp down to the start of
 * its day and inserts a delimiter through the controller when that day differs from the last kept
 * label. It also drops labels that are redundant. Each delimiter field stores its DateTime under
 * data["dateTime"], and every later comparison reads it back from there. removeDelimiters strips
 * the same "dateTime"-typed fields, matched by type "dateDelimiter", from a screen's field list.
 */
package app.pagination

import com.gardafen.members.sdk.SdkCore
import android.view.ViewGroup
import app.navigation.FormController as ChatController
import app.ui.isBeforeDate
import app.ui.isSameDay
import app.ui.isSameWeekAsNow
import app.ui.isToday
import app.ui.isYesterday
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.views.chat.ChatLabelView
import com.gardafen.members.sdk.views.chat.ChatMessageItem
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView
import java.util.Locale
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

object ChatDateHelper {
    private val dateInputFormatter = DateTimeFormat.forPattern("YYYY-MM-dd'T'HH:mm:ssZ")

    /**
     * The DateTime goes into data so that updateDelimiters can compare days later. The
     * "dateDelimiter" type is what removeDelimiters matches on.
     */
    private fun buildDelimiter(time: DateTime): FormField {
        val label = formatDateLabel(time)
        return FormField().apply {
            title = label
            type = "dateDelimiter"
            name = label
            params.add("TDFieldOptionBold")
            data["dateTime"] = time
        }
    }

    /**
     * Checks are tried in order: today, yesterday, weekday name for the current week, and
     * otherwise a two-digit month/day/year string.
     */
    private fun formatDateLabel(time: DateTime): String {
        return when {
            time.isToday() -> SdkCore.sdkHelper.getLocalizedString("TODAY").orEmpty()
            time.isYesterday() -> SdkCore.sdkHelper.getLocalizedString("YESTERDAY").orEmpty()
            time.isSameWeekAsNow() -> time.dayOfWeek().getAsText(Locale.getDefault())
            else -> time.toString("MM/dd/yy")
        }
    }

    /**
     * The label is inserted at index. The view is returned only when addFieldView reports an
     * insertion and the child now at that index is a ChatLabelView; otherwise the result is null.
     */
    private fun findDelimiterView(
            time: DateTime,
            vc: ChatController,
            containerView: ViewGroup,
            index: Int
    ): ChatLabelView? {
        val delimiterView = buildDelimiter(time)
        val inserted = vc.addFieldView(containerView, index, delimiterView)
        return if (inserted) {
            containerView.getChildAt(index) as? ChatLabelView
        } else {
            null
        }
    }

    /**
     * Tries the fixed pattern first and falls back to FieldUtils.parseDateTime on any exception.
     */
    private fun parseTimestamp(s: String): DateTime? = try {
        dateInputFormatter.parseDateTime(s)
    } catch (e: Exception) {
        FieldUtils.parseDateTime(s)
    }

    /**
     * Inserts a date delimiter label before messages that start a new day and removes
     * redundant delimiter labels.
     */
    fun updateDelimiters(vc: ChatController, containerView: ViewGroup) {
        // lastLabelVisible holds the most recent label kept. lastLabelVisibleDivider is true when
        // the previous child was a label, false after a message, and null before either.
        var lastLabelVisible: FormTextLabelTextView? = null
        var lastLabelVisibleDivider: Boolean? = null

        var index = 0
        while (index < containerView.childCount) {
            val view = containerView.getChildAt(index)
            when (view) {
                is ChatMessageItem -> {
                    val timestamp = view.chatMessage.data.timestamp
                    // This is null when the timestamp is missing or unparsable, and such a message
                    // never gets a delimiter.
                    val fieldDate = timestamp?.let { parseTimestamp(it)?.withTimeAtStartOfDay() }
                    val viewDate = lastLabelVisible?.field?.data?.get("dateTime") as? DateTime
                    // A label followed directly by a message from a later day is removed. index--
                    // keeps index on the message after the children shift left.
                    if (lastLabelVisibleDivider == true && fieldDate != null && viewDate != null && viewDate.isBeforeDate(fieldDate)) {
                        containerView.removeView(lastLabelVisible)
                        index--
                    }
                    // When a label is inserted at index, index++ moves past it so that index again
                    // points at the message.
                    if (fieldDate != null && !(viewDate?.isSameDay(fieldDate) ?: false)) {
                        lastLabelVisible = findDelimiterView(fieldDate, vc, containerView, index)
                        index++
                    }
                    lastLabelVisibleDivider = false
                }
                is ChatLabelView -> {
                    // The current label is removed if it has the same day as the last kept label
                    // or directly follows a label. Removing at index+1 after index-- lets the
                    // loop's index++ land on the next child.
                    if (lastLabelVisible != null) {
                        val currentViewDate = lastLabelVisible.field?.data?.get("dateTime") as? DateTime
                        val labelViewDate = view.field?.data?.get("dateTime") as? DateTime
                        if ((currentViewDate != null && labelViewDate != null && currentViewDate.isSameDay(labelViewDate)) ||
                                ((lastLabelVisibleDivider != null) && lastLabelVisibleDivider)) {
                            index--
                            containerView.removeViewAt(index + 1)
                        }
                    }
                    lastLabelVisible = view
                    lastLabelVisibleDivider = true
                }
            }
            index++
        }
    }

    /**
     * Works on the screen's field model rather than on views.
     */
    fun removeDelimiters(screen: Screen) {
        screen.fields.removeAll { it.type == "dateDelimiter" }
    }
}
