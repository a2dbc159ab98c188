package com.gardafen.members.sdk.views

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.squareup.timessquare.CalendarPickerView
import java.util.Calendar
import java.util.Date

/**
 * A dialog with a month calendar to pick one day, from today to a year ahead. The picked day is
 * kept in [calendar] and handed to the fragment manager as the result [RESULT_KEY], with the
 * time in milliseconds under [RESULT_TIME].
 */
class DatePickerFragment : DialogFragment() {

    /** The picked day; null until one is picked. */
    var calendar: Calendar? = null

    /** The calendar view while the dialog shows. */
    var picker: CalendarPickerView? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val dialog = Dialog(context)
        val view = CalendarPickerView(context, null)
        val min = Calendar.getInstance()
        val max = Calendar.getInstance().apply { add(Calendar.YEAR, 1) }
        val selected = calendar?.time?.takeIf { !it.before(min.time) && it.before(max.time) } ?: Date()
        view.init(min.time, max.time).withSelectedDate(selected)
        view.setOnDateSelectedListener(DateSelectionListener(dialog, this))
        picker = view
        dialog.setContentView(view)
        return dialog
    }

    /** Hands the picked day to whoever listens for [RESULT_KEY]. */
    fun notifyChanged() {
        val picked = calendar ?: return
        parentFragmentManager.setFragmentResult(RESULT_KEY, Bundle().apply { putLong(RESULT_TIME, picked.timeInMillis) })
    }

    companion object {
        const val RESULT_KEY = "datePicked"
        const val RESULT_TIME = "timeInMillis"
    }
}
