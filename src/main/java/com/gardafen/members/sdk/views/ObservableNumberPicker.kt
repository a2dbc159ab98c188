package com.gardafen.members.sdk.views

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText
import android.widget.NumberPicker
import app.ui.FontStyles
import com.gardafen.members.sdk.data.TextStyle

/**
 * A picker wheel that tells one listener when the user has picked a value: at once for a tap or
 * a key, and at the end of a fling or drag for a scroll. setPosition moves it without telling the
 * listener, so a listener can move other pickers.
 */
class ObservableNumberPicker @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : NumberPicker(context, attrs) {

    private var actionListener: (() -> Unit)? = null
    private var scrolling = false
    private var changedWhileScrolling = false

    init {
        setOnValueChangedListener { _, _, _ ->
            if (scrolling) changedWhileScrolling = true else actionListener?.invoke()
        }
        setOnScrollListener { _, scrollState ->
            scrolling = scrollState != OnScrollListener.SCROLL_STATE_IDLE
            if (!scrolling && changedWhileScrolling) {
                changedWhileScrolling = false
                actionListener?.invoke()
            }
        }
    }

    fun setOnNumberPickerActionListener(listener: () -> Unit) {
        actionListener = listener
    }

    /** Shows the value at [position] without telling the listener. */
    fun setPosition(position: Int) {
        value = position
    }

    /** Applies the current font to the picker's text. */
    fun refresh() {
        for (i in 0 until childCount) {
            (getChildAt(i) as? EditText)?.let { TextStyle.setFont(it, FontStyles.regularFont()) }
        }
        invalidate()
    }
}
