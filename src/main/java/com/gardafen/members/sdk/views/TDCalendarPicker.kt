/*
 * Shows the calendar library's month list one month at a time, with separate previous and next
 * buttons stepping between months. measureRowHeight fixes the view to the height of one month.
 * Each button step scrolls by that row plus the divider and pushes the distance on a stack that
 * backward steps and selectDate unwind, while monthOffset tracks the month in view. During a step,
 * touch and the buttons are disabled and re-enabled by delayed runnables on the host's main
 * handler. The screen-reader order of the buttons is rebuilt around the current month's header,
 * and every day cell is restyled through a decorator.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.StateListDrawable
import android.graphics.drawable.shapes.OvalShape
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import androidx.core.view.ViewCompat
import androidx.core.view.children
import app.forms.AccessibilityActions
import app.ui.DimensionHelper as DensityUtils
import app.forms.applyTypography
import app.typography.LabelStyles
import app.typography.TypographyStyles
import com.squareup.timessquare.CalendarCellDecorator
import com.squareup.timessquare.CalendarCellView
import com.squareup.timessquare.CalendarPickerView
import com.squareup.timessquare.MonthView
import com.gardafen.members.sdk.MainActivity as MainActivity2
import com.gardafen.members.sdk.SdkCore as GardafenSdk
import com.gardafen.members.sdk.data.FormField
import app.resources.Drawables
import app.resources.Ids
import java.util.Date
import java.util.Stack
import java.util.TimeZone

class TDCalendarPicker(context: Context, attr: AttributeSet) : CalendarPickerView(context, attr) {
    /**
     * While true, both touch overrides return false for every event; a step sets it and the
     * delayed runnable clears it.
     */
    private var touchLocked: Boolean = false
    /**
     * Adapter index of the month now in view; the step methods keep it between 0 and adapter.count
     * - 1.
     */
    private var monthOffset: Int = 0
    /**
     * Pixel distances of forward steps, newest on top, so each backward step scrolls back exactly
     * what the matching forward step scrolled.
     */
    private var scrollHistory: Stack<Int> = Stack()
    /**
     * Height of one month as set by measureRowHeight; zero until that runs.
     */
    private var rowHeight: Int = 0
    private var previousMonthButton: ImageView? = null

    private var nextMonthButton: ImageView? = null

    init {
        setTitleTextColor(-15197927)
        titleTypeface = LabelStyles.labelRegular.font.typeface
        setTopDividerColor(-1709848)
        installDecorators()
        // Replaces the library's invalid-date listener with a handler that does nothing.
        setOnInvalidDateSelectedListener { date -> onInvalidDateSelected(date) }
        isFocusable = false
        isScrollContainer = false
        isVerticalScrollBarEnabled = false
    }

    /**
     * Supplies the main handler for the delayed unlocks; it is set by initCalendar, and while it
     * is null no delayed callback is posted.
     */
    private var sdkHost: MainActivity2? = null

    private fun enableTouch() {
        touchLocked = false
    }

    private fun disableTouch() {
        touchLocked = true
    }

    /**
     * Returns the on-screen child when the position is visible, otherwise a new, unattached view
     * from the adapter. Example: first visible 3 with 2 children covers 3 and 4, so position 4
     * maps to child index 1.
     */
    private fun getViewAtPosition(position: Int, listView: ListView): View {
        val firstVisiblePosition = listView.firstVisiblePosition
        val lastVisibleIndex = listView.childCount + firstVisiblePosition - 1
        return if (position >= firstVisiblePosition && position <= lastVisibleIndex) {
            val childIndex = position - firstVisiblePosition
            listView.getChildAt(childIndex)
        } else {
            listView.adapter.getView(position, null, listView)
        }
    }

    private fun scrollToNextMonth() {
        disableTouch()
        // Example: with 12 months, the last forward step lands on offset 11. Touch stays locked
        // until the runnable posted 600 ms later, after the 500 ms scroll has ended.
        if (monthOffset + 1 < adapter.count) {
            monthOffset++
            sdkHost?.mainHandler?.postDelayed(
                object : Runnable {
                    override fun run() {
                        resumeTouch(this@TDCalendarPicker)
                        refreshNavAccessibility(this@TDCalendarPicker)
                    }
                },
                600
            )
            // One step is a month row plus the list divider, matching the view height fixed by
            // measureRowHeight.
            val offset = rowHeight + dividerHeight
            smoothScrollBy(offset, 500)
            scrollHistory.add(offset)
        }
    }

    /**
     * Steps back only when not on the first month and a forward distance is recorded; popping that
     * distance mirrors the forward step even if rowHeight has changed since.
     */
    private fun scrollToPreviousMonth() {
        disableTouch()
        if (monthOffset - 1 >= 0) {
            if (scrollHistory.size > 0) {
                monthOffset--
                sdkHost?.mainHandler?.postDelayed(
                    object : Runnable {
                        override fun run() {
                            resumeTouch(this@TDCalendarPicker)
                            refreshNavAccessibility(this@TDCalendarPicker)
                        }
                    },
                    600
                )
                val offset = scrollHistory.pop()
                smoothScrollBy(-offset, 500)
            }
        }
    }

    private fun installDecorators() {
        setDecorators(listOf(
            CalendarCellDecorator { cellView, date ->
                styleDayCell(cellView, date)
            }
        ));
    }

    /**
     * Disables both buttons for 500 ms, so they come back shortly before the 600 ms touch unlock
     * posted by the step methods.
     */
    private fun disableNavTemporarily(
        previousButton: ImageView,
        nextButton: ImageView
    ) {
        nextButton.isEnabled = false
        previousButton.isEnabled = false
        sdkHost?.mainHandler?.postDelayed({ reenableNav(nextButton, previousButton) }, 500)
    }

    /**
     * Orders screen-reader traversal as previous button, month header, next button, then the
     * month's first row. It returns early when the buttons are unbound or hidden, and it reads the
     * month at monthOffset, so it runs again after every step.
     */
    private fun setNavAccessibilityDelegates() {
        val previousButton: ImageView = previousMonthButton ?: return
        val nextButton: ImageView = nextMonthButton ?: return
        val isHidden =
            previousButton.visibility == View.GONE || nextButton.visibility == View.GONE
        if (isHidden) {
            return
        }
        val monthView = getViewAtPosition(monthOffset, this) as MonthView
        val header: View = monthView.findViewById(Ids.monthHeader)
        val firstRow: View = monthView.findViewById(Ids.monthFirstRow)
        AccessibilityActions.setNodeInfoDelegate(previousButton) { _, info ->
            info.setTraversalBefore(header)
        }
        AccessibilityActions.setNodeInfoDelegate(nextButton) { _, info ->
            info.setTraversalAfter(header)
            info.setTraversalBefore(firstRow)
        }
    }

    /**
     * Brings monthOffset and scrollHistory to the chosen date's month before the superclass
     * scrolls there: moving forward pushes one row step per month, and moving back pops one per
     * month. Example: offset 1 and a date in month 4 give diff 3, three pushes and offset 4. A
     * date in no month is treated as month 0.
     */
    override fun selectDate(date: Date, notifyListener: Boolean): Boolean {
        val selectedMonth = getMonthCellWithIndexByDate(date)
        val offset = selectedMonth?.monthIndex ?: 0
        val diff = offset - this.monthOffset
        if (diff > 0) {
            for (i in 0 until diff) {
                this.monthOffset = this.monthOffset + 1
                val offset = rowHeight + dividerHeight
                scrollHistory.add(
                    offset
                )
            }
        } else {
            val diff = Math.abs(diff)
            for (i in 0 until diff) {
                this.monthOffset = this.monthOffset -1
                scrollHistory.pop()
            }
        }
        return super.selectDate(date, notifyListener)
    }

    /**
     * Stores the host whose handler runs the delayed unlocks, and returns the library's
     * initializer so the caller can chain selection settings.
     */
    fun initCalendar(
        sdkHost: MainActivity2?,
        field: FormField,
        minDate: Date?,
        maxDate: Date?,
        timeZone: TimeZone? = null
    ): CalendarPickerView.FluentInitializer {
        this.sdkHost = sdkHost;
        return init(minDate, maxDate, timeZone)
    }

    /**
     * Fixes the view height to the tallest measured child so that one month shows. Call it after
     * measuring, and only with at least one child, because maxOf throws on an empty sequence.
     */
    fun measureRowHeight(): Int {
        val maxHeight = children.maxOf { it.measuredHeight }
        rowHeight = maxHeight
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            rowHeight
        )
        return rowHeight
    }

    fun bindNavButtons(previousButton: ImageView, nextButton: ImageView) {
        previousMonthButton = previousButton
        nextMonthButton = nextButton
        // With a single month there is nothing to step to, so both buttons are hidden and get no
        // styling or click listeners.
        if (adapter.count == 1) {
            previousButton.visibility = View.GONE
            nextButton.visibility = View.GONE
            return
        }
        // The accessibility order needs the laid-out header and first row, so the refresh waits
        // for the next layout when none has happened or one is pending; the listener removes
        // itself so it runs once.
        val isNotLaidOut = !ViewCompat.isLaidOut(this) || isLayoutRequested
        if (isNotLaidOut) {
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    view.removeOnLayoutChangeListener(this)
                    refreshNavAccessibility(this@TDCalendarPicker)
                }
            })
        } else {
            refreshNavAccessibility(this)
        }
            previousButton.setColorFilter(-11118761)
            previousButton.setBackgroundResource(Drawables.navButtonBackground)
            previousButton.contentDescription = GardafenSdk.sdkHelper.getLocalizedString("Previous month")
            previousButton.setOnClickListener { clickedView ->
                onPreviousClicked(this@TDCalendarPicker, previousButton, nextButton, clickedView)
            }
            nextButton.setColorFilter(-11118761)
            nextButton.setBackgroundResource(Drawables.navButtonBackground)
            nextButton.contentDescription = GardafenSdk.sdkHelper.getLocalizedString("Next month")
            nextButton.setOnClickListener { clickedView ->
                onNextClicked(this@TDCalendarPicker, previousButton, nextButton, clickedView)
            }

    }

    /**
     * Returns false for every event while locked. When unlocked it also returns false for UP, MOVE
     * and HOVER_MOVE, so only other actions, such as DOWN, reach the list's interception.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val isBlocked = touchLocked || (!touchLocked && (ev.action == MotionEvent.ACTION_UP || ev.action == MotionEvent.ACTION_MOVE || ev.action == MotionEvent.ACTION_HOVER_MOVE));
        return if (isBlocked) {
            false;
        } else {
            super.onInterceptTouchEvent(ev);
        }
    }

    /**
     * Uses the same filter as onInterceptTouchEvent, so move and up events never reach the list's
     * own touch handling.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val isBlocked = touchLocked || (!touchLocked
                    && (ev.action == MotionEvent.ACTION_UP || ev.action == MotionEvent.ACTION_MOVE || ev.action == MotionEvent.ACTION_HOVER_MOVE));
        return if (isBlocked) {
            false;
        } else {
            super.onTouchEvent(ev);
        }
    }

    companion object {
        private fun resumeTouch(picker: TDCalendarPicker) {
            picker.enableTouch();
        }
        private fun refreshNavAccessibility(picker: TDCalendarPicker) {
            picker.setNavAccessibilityDelegates();
        }
        private fun onInvalidDateSelected(ignoredDate: Date?): Unit {
            ;
        }
        /**
         * Enables only selectable days and uses bold type just for today when it is not selected.
         * ColorStateList and StateListDrawable both take the first matching state, so a focused
         * cell shows the focus look even when it is also selected or disabled.
         */
        private fun styleDayCell(cellView: CalendarCellView, date: Date): Unit {
            val isActiveDate = cellView.isSelectable();
            cellView.setEnabled(isActiveDate);
            if (!cellView.isToday() || cellView.isSelected) {
                cellView.applyTypography(LabelStyles.labelRegular);
            } else {
                cellView.applyTypography(TypographyStyles.bodyBold);
            }
            val textColor = if (cellView.isToday()) -16752388 else -15197927;
            // The text colors match in the order focused, selected, disabled, default; focused and
            // default share the color chosen for today or a normal day.
            val textStateList = ColorStateList(
                arrayOf(
                    intArrayOf(android.R.attr.state_focused),
                    intArrayOf(android.R.attr.state_selected),
                    intArrayOf(-android.R.attr.state_enabled),
                    intArrayOf()
                ), intArrayOf(textColor, -1, -7236717, textColor)
            );
            cellView.setTextColor(textStateList);
            val baseDrawable = GradientDrawable();
            baseDrawable.setShape(GradientDrawable.OVAL);
            baseDrawable.setColor(0);
            // Only today gets a 1 dp ring, on both the plain and the focused circle; the selected
            // fill has none.
            if (cellView.isToday()) {
                baseDrawable.setStroke(DensityUtils.dpToPx(1), -16752388);
            }
            val circleShape = ShapeDrawable(OvalShape());
            circleShape.paint.setColor(-16752388);
            val focusedDrawable = GradientDrawable();
            focusedDrawable.setShape(GradientDrawable.OVAL);
            focusedDrawable.setColor(-1903617);
            if (cellView.isToday()) {
                focusedDrawable.setStroke(DensityUtils.dpToPx(1), -16752388);
            }
            val stateList = StateListDrawable().run {
                addState(intArrayOf(android.R.attr.state_focused), focusedDrawable)
                addState(intArrayOf(android.R.attr.state_selected), circleShape)
                addState(intArrayOf(), baseDrawable)
                this
            };
            // The 8 dp inset keeps the circle smaller than the cell; the inset would also pad the
            // day's number, which then wraps two digits in a narrow cell, so the number keeps the cell.
            cellView.setBackground(InsetDrawable(stateList, DensityUtils.dpToPx(8)));
            cellView.setPadding(0, 0, 0, 0);
        }
        private fun onPreviousClicked(
            picker: TDCalendarPicker,
            previousBtn: ImageView,
            nextBtn: ImageView,
            ignoredView: View
        ) {
            // Scrolls first, then disables both buttons for about as long as the 500 ms scroll, so
            // a second tap cannot start another step mid-scroll.
            picker.scrollToPreviousMonth();
            picker.disableNavTemporarily(previousBtn, nextBtn);
        }
        private fun onNextClicked(
            picker: TDCalendarPicker,
            previousBtn: ImageView,
            nextBtn: ImageView,
            ignoredView: View
        ) {
            picker.scrollToNextMonth();
            picker.disableNavTemporarily(previousBtn, nextBtn);
        }
        /**
         * The parameter order is next then previous, the reverse of disableNavTemporarily.
         */
        private fun reenableNav(nextBtn: ImageView, previousBtn: ImageView) {
            nextBtn.isEnabled = true;
            previousBtn.isEnabled = true;
        }
    }
}
