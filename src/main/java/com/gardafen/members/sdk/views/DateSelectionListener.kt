/*
 * Closes the picker dialog when a date is picked and copies the picker's current selection into a
 * fresh calendar on the owning fragment, notifying the fragment only when a selection exists.
 */
package com.gardafen.members.sdk.views

import android.app.Dialog
import com.squareup.timessquare.CalendarPickerView
import java.util.Date
import java.util.GregorianCalendar

internal class DateSelectionListener(private val dialog: Dialog,
                            private val owner: DatePickerFragment) : CalendarPickerView.OnDateSelectedListener {
    override fun onDateSelected(date: Date) {
        dialog.dismiss()
        // The calendar is replaced even when the picker ends up with no selected date.
        owner.calendar = GregorianCalendar()
        val selectedDate = owner.picker?.selectedDate

        if (selectedDate != null) {
            owner.calendar?.timeInMillis = selectedDate.time
            owner.notifyChanged()
        }
    }
    override fun onDateUnselected(date: Date) {
    }
}
