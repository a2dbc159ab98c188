/*
 * Lays out a list of strings as equal-width buttons in a GridLayout and keeps at most one of them
 * selected. Column width is known only after a layout pass, so setSelections rebuilds at once only
 * when that width exists; otherwise onLayout does the first build. The wanted value is kept in
 * selectedValue apart from the selected button, so a value set early or before a rebuild is
 * applied to the matching new button. A click selects a button and reports its text to the
 * listener.
 */
package com.gardafen.members.sdk.views.calendar

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.GridLayout
import app.ui.DimensionHelper as DensityUtils
import app.forms.setPressedState

class SelectionGrid(context: Context, attrs: AttributeSet?) : GridLayout(context, attrs) {
    /**
     * Button currently marked selected. It is null after every rebuild and after the selection is
     * cleared.
     */
    private var selectedView: TimeSlotButton? = null
    private var verticalSpacing = 0
    private var horizontalSpacing = 0
    private var columnWidth = 0
    /**
     * Value to select, which survives rebuilds. getSelectedValue reads the button instead, so it
     * returns null until a matching button exists.
     */
    private var selectedValue: String? = null
    private var selections: List<String>? = null

    private var onTimeClickListener: OnTimeClickListener? = null

    /**
     * Old buttons are dropped along with the selected reference. Each new button gets fixed dp
     * padding and is selected again if its text equals selectedValue.
     */
    private fun rebuildButtons() {
        removeAllViews()
        selectedView = null

        val buttonPaddingHorizontal = DensityUtils.dpToPx(6)
        val buttonPaddingVertical = DensityUtils.dpToPx(12)

        selections?.forEachIndexed { index, selectionContent ->
            val button = TimeSlotButton(context)
            button.text = selectionContent
            button.setOnClickListener {
                // Selecting first means the listener sees the grid already updated. Clicking the
                // selected button again keeps it selected and still notifies the listener.
                selectButton(button)
                onTimeClickListener?.onTimeClick(button.text.toString())
            }
            button.gravity = Gravity.CENTER
            button.layoutParams = createItemParams(index)
            button.setPadding(
                buttonPaddingHorizontal,
                buttonPaddingVertical,
                buttonPaddingHorizontal,
                buttonPaddingVertical
            )
            if (selectedValue == selectionContent) {
                selectButton(button)
            }
            addView(button)
        }
    }

    // Outer columns get no spacing on their outer side
    private fun createItemParams(index: Int): ViewGroup.MarginLayoutParams {
        // Example: with horizontalSpacing 20 and 3 columns, indexes 0, 1 and 2 get left/right
        // margins of 0/10, 10/10 and 10/0, so each inner gap adds up to 20. Vertical spacing is
        // halved above and below every button.
        var leftMargin = horizontalSpacing / 2
        var rightMargin = horizontalSpacing / 2
        if ((index % columnCount) == 0) {
            leftMargin = 0
        } else if ((index % columnCount) == (columnCount - 1)) {
            rightMargin = 0
        }
        val params = ViewGroup.MarginLayoutParams(columnWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.setMargins(leftMargin, verticalSpacing / 2, rightMargin, verticalSpacing / 2)
        return params
    }

    /**
     * Does nothing for the button that is already selected. Otherwise it moves the selected state
     * from the old button to this one and records its text.
     */
    private fun selectButton(v: TimeSlotButton) {
        if (v != selectedView) {
            selectedValue = v.text.toString()
            selectedView?.let {
                it.isSelected = false
            }
            selectedView = v
            selectedView?.let {
                it.isSelected = true
            }
        }
    }

    fun removeSelection() {
        selectedView?.let {
            it.isSelected = false
        }
        selectedView = null
        selectedValue = null
    }

    fun getSelectedValue(): String? = selectedView?.text?.toString()

    /**
     * Records the value even when there are no buttons, so the next rebuild picks it up. With
     * buttons, it selects the first whose text equals the value and keeps the current selection if
     * none match.
     */
    fun selectByValue(selectionId: String) {
        selectedValue = selectionId
        if (childCount > 0) {
            for (i in 0 until childCount) {
                val view = getChildAt(i)
                if (view is TimeSlotButton && view.text == selectionId) {
                    selectButton(view)
                    break
                }
            }
        }
    }

    // Column width is derived from the laid-out width; buttons are rebuilt when it changes
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (changed) {
            // Example: width 1000, spacing 20 and 3 columns give (1000 - 40) / 3 = 320, so three
            // columns of 320 plus two gaps of 20 fill the width. Integer division can leave a few
            // pixels unused.
            val columnsSpacing = horizontalSpacing * (columnCount - 1)
            val newWidth = (width - columnsSpacing) / columnCount
            if (columnWidth != newWidth) {
                columnWidth = newWidth
                rebuildButtons()
                // The buttons came inside this layout pass, which drops their layout request: ask again after it.
                post { requestLayout() }
            }
        }
    }

    fun hasSelection(): Boolean = selectedView != null

    /**
     * Passes the flag to every current child through setPressedState. Buttons built later by a
     * rebuild do not receive it.
     */
    fun setErrorStatus(hasError: Boolean) {
        if (childCount > 0) {
            for (i in 0 until childCount) {
                val view = getChildAt(i)
                view.setPressedState(hasError)
            }
        }
    }

    fun setOnTimeClickListener(onTimeClickListener: OnTimeClickListener) {
        this.onTimeClickListener = onTimeClickListener
    }

    fun setSelectedValue(value: String) {
        selectedValue = value
    }

    /**
     * Clears the selected button but keeps selectedValue, so an earlier choice that is also in the
     * new list gets selected again.
     */
    fun setSelections(selections: List<String>) {
        this.selections = selections
        selectedView = null
        if (columnWidth != 0) {
            rebuildButtons()
        }
    }

    /**
     * Only stores the values. They take effect in the column width computed at the next changed
     * layout and in the params of buttons built after that.
     */
    fun setSpacing(horizontal: Int, vertical: Int) {
        horizontalSpacing = horizontal
        verticalSpacing = vertical
    }

    fun interface OnTimeClickListener {
        fun onTimeClick(value: String)
    }
}
