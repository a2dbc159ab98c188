package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import androidx.appcompat.widget.AppCompatSpinner
import com.gardafen.members.sdk.data.FormField

/**
 * The spinner of a dropdown text field. Besides a plain spinner it tells a listener when its list
 * opens (on the click that shows it) and when it closes (when the spinner's window gets the
 * focus back).
 */
@SuppressLint("ViewConstructor")
class DropdownSpinner(context: Context, mode: Int, val field: FormField) : AppCompatSpinner(context, null, android.R.attr.spinnerStyle, mode) {

    interface OnSpinnerEventsListener {
        fun onSpinnerOpened()

        fun onSpinnerClosed()
    }

    private var listener: OnSpinnerEventsListener? = null
    private var openInitiated = false

    fun setSpinnerEventsListener(listener: OnSpinnerEventsListener?) {
        this.listener = listener
    }

    override fun performClick(): Boolean {
        openInitiated = true
        listener?.onSpinnerOpened()
        return super.performClick()
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        // The list's popup takes the window focus while open; getting it back means it closed.
        if (openInitiated && hasWindowFocus) {
            performClosedEvent()
        }
    }

    /** Whether the list was opened and has not been reported closed since. */
    fun hasBeenOpened(): Boolean = openInitiated

    /** Reports the list closed to the listener, as when the spinner gets the window focus back. */
    fun performClosedEvent() {
        openInitiated = false
        listener?.onSpinnerClosed()
    }

    /** Closes the open list: the spinner dismisses its popup when it is detached from its window. */
    fun dismissDropdown() {
        onDetachedFromWindow()
    }
}
