/*
 * Lays out a horizontal row of equal-width items, each holding a date and an optional time for one
 * of several requested visits. setSelections builds the items from placeholders and selects the
 * first one. selectItem moves the single selection and notifies the listener.
 * updateSelectedCalendar and updateSelectedDateTime write into whichever item selectedIndex points
 * at, and setErrorStatus flags items that are unfilled or that repeat each other. Call setTimezone
 * before setting any dates so that the labels use the intended zone.
 */
package com.gardafen.members.sdk.views.calendar

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import app.ui.DimensionHelper as DensityUtils
import app.forms.setPressedState
import app.ui.ColorUtils
import com.gardafen.members.sdk.utils.StateDrawable
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal class SelectionHeader(
        context: Context?,
        attrs: AttributeSet?
): LinearLayout(context, attrs) {

    /**
     * Shows its placeholder text until a date is written into it.
     */
    class SelectionItem(context: Context): TimeSlotButton(context) {
        var calendar: Calendar? = null
        /**
         * The placeholder is applied only while the text is empty, so it never overwrites a date
         * label that is already set.
         */
        var placeholder: String? = null
            set(value) {
                field = value
                if (this.text.isNullOrEmpty()) {
                    text = value
                }
            }

        private var timeSelected = false
        fun isTimeSelected() = timeSelected
        fun setTimeSelected(value: Boolean) {
            timeSelected = value
        }

        /**
         * Moves the text colour from the current colour toward the target by phase. Calling it
         * with rising phase values animates the change; nothing happens once the colours match.
         */
        override fun updateTextColorToState(state: StateDrawable.State, phase: Float) {
            val currentTextColor = this.currentTextColor
            val newTextColor = when (state) {
                StateDrawable.State.SELECTED, StateDrawable.State.PRESSED -> -16752388
                StateDrawable.State.ERROR -> if (isSelected) -3591910 else -11118761
                else -> -11118761
            }

            if (currentTextColor != newTextColor) {
                setTextColor(ColorUtils.blendColors(currentTextColor, newTextColor, phase))
            }
        }
    }

    /**
     * Uses the device's zone until setTimezone replaces it.
     */
    private val dayFormat = SimpleDateFormat("EE, MMM d", Locale.getDefault())
    private val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault())

    /**
     * -1 means nothing has been selected yet, which is the case before setSelections runs.
     */
    private var selectedIndex = -1
    private var itemSelectListener: OnItemSelectListener? = null

    var selectionItems: MutableList<SelectionItem> = mutableListOf()
        private set

    /**
     * An item needs both a date and a time to count; an empty list counts as complete.
     */
    fun isComplete() = selectionItems.all { it.calendar != null && it.isTimeSelected() }

    /**
     * Advances only to the immediately following item, and only if it has no date. For example,
     * with index 0 of 3 and item 1 empty, item 1 is selected.
     */
    fun selectNextEmptyItem() {
        if (selectedIndex < selectionItems.size - 1
                && selectionItems[selectedIndex + 1].calendar == null) {
            selectItem(selectionItems[selectedIndex + 1])
        }
    }

    fun updateSelectedCalendar(calendar: Calendar) {
        if (selectedIndex > selectionItems.size) {
            return
        }

        // Stores the date but leaves the item's time flag unchanged.
        selectionItems[selectedIndex].calendar = calendar
        val time = calendar.time
        selectionItems[selectedIndex].text = formatDateText(time, time)
    }

    /**
     * Copies hour and minute into the passed dateCalendar itself, so the caller's object is
     * changed and then stored. A null time marks the item as having no time.
     */
    fun updateSelectedDateTime(dateCalendar: Calendar, timeCalendar: Calendar?) {
        if (selectedIndex > selectionItems.size) {
            return
        }

        val selectedItem = selectionItems[selectedIndex]
        if (timeCalendar != null) {
            dateCalendar.set(Calendar.HOUR_OF_DAY, timeCalendar.get(Calendar.HOUR_OF_DAY))
            dateCalendar.set(Calendar.MINUTE, timeCalendar.get(Calendar.MINUTE))
            selectedItem.setTimeSelected(true)
        } else {
            selectedItem.setTimeSelected(false)
        }

        selectedItem.calendar = dateCalendar
        val time = dateCalendar.time
        selectedItem.text = formatDateText(time, timeCalendar?.time)
    }

    /**
     * The day goes on the first line and the time, when present, on a second line.
     */
    private fun formatDateText(date: Date, timeDate: Date?): String {
        var text = dayFormat.format(date)
        if (timeDate != null) {
            text += "\n" + timeFormat.format(timeDate)
        }
        return text
    }

    /**
     * Example: with three filled items where two hold equal calendars, only those two are flagged;
     * with any item unfilled, only the unfilled items are flagged.
     */
    fun setErrorStatus(onOff: Boolean) {
        if (isComplete()) {
            // When every item is filled, only items sharing the same date and time are flagged
            val duplicateKeys = selectionItems.groupingBy { it.calendar }
                    .eachCount()
                    .filter { it.value > 1 }
            setItemsErrorStatus { item -> onOff && duplicateKeys.any { it.key == item.calendar } }
        } else {
            setItemsErrorStatus{ onOff && (it.calendar == null || !it.isTimeSelected()) }
        }
    }

    fun setOnItemSelectListener(onSelectListener: OnItemSelectListener) {
        itemSelectListener = onSelectListener
    }

    /**
     * Each item gets weight 1 for equal width, with 6dp margins on inner edges only. Items are
     * appended to any that already exist.
     */
    fun setSelections(placeholders: Array<String?>) {
        val count = placeholders.size
        placeholders.forEachIndexed { index, dayPrompt ->
            val item = SelectionItem(context)
            item.placeholder = dayPrompt
            var params = LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f)

            val leftMargin = if (index > 0) DensityUtils.dpToPx(6) else 0
            val rightMargin = if (index < (count - 1)) DensityUtils.dpToPx(6) else 0
            params.setMargins(leftMargin, 0, rightMargin, 0)

            item.layoutParams = params
            item.setOnClickListener { selectItem(item) }
            selectionItems.add(item)
            addView(item)
        }
        selectItem(selectionItems[0])
    }

    /**
     * Items with a date but no time are left out; the order of items is kept.
     */
    fun getCalendars(): List<Calendar?> = selectionItems
            .filter { it.isTimeSelected() }
            .map { it.calendar }

    fun setTimezone(timezone: TimeZone) {
        dayFormat.timeZone = timezone
        timeFormat.timeZone = timezone
    }

    /**
     * Tapping the already selected item returns early without notifying the listener. The selected
     * item is made non-focusable and the previous one focusable again.
     */
    private fun selectItem(item: SelectionItem) {
        if (selectedIndex != -1
                && selectionItems.size > selectedIndex
                && item == selectionItems[selectedIndex]) {
            return
        }

        item.isFocusable = false
        item.isSelected = true

        if (selectedIndex >= 0) {
            with(selectionItems[selectedIndex]) {
                isFocusable = true
                isSelected = false
            }
        }
        selectedIndex = selectionItems.indexOf(item)
        // The listener gets the item's stored calendar, which is null until a date is set.
        itemSelectListener?.onItemSelected(item, selectionItems[selectedIndex].calendar)
    }

    /**
     * Throws while selectedIndex is -1.
     */
    val selectedItem: SelectionItem
        get() = selectionItems[selectedIndex]

    val selectedDateIndex: Int
        get() = selectedIndex

    fun getSelectionItemsSize(): Int = selectionItems.size

    /**
     * The pressed state doubles as the error flag for each item.
     */
    private fun setItemsErrorStatus(condition: (SelectionItem) -> Boolean) {
        selectionItems.forEach { it.setPressedState(condition(it)) }
    }

    fun interface OnItemSelectListener {
        fun onItemSelected(view: View?, date: Calendar?)
    }

    /**
     * Runs after the property initializers above, giving a horizontal row at least 62dp tall.
     */
    init {
        orientation = HORIZONTAL
        minimumHeight = DensityUtils.dpToPx(62)
    }
}
