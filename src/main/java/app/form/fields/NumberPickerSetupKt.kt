/*
 * Configures ObservableNumberPicker wheels for date and time selection: AM/PM, day, hour and
 * minute. All four functions follow one sequence. They style the picker via
 * FieldUtils.applyPickerStyle with the tag, set the range 0 to size-1 over the choices array, and
 * show labels through displayedValues. They then turn off wrapping, block focus on the picker's
 * children, register the selection callback and move to a preset position. Each returns the picker
 * it was given so the call can be used inline.
 */
package app.form.fields

import android.view.ViewGroup
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.views.ObservableNumberPicker

object NumberPickerSetup {

    /**
     * The AM/PM wheel shows amPmChoicesLabels, while its range comes from amPmChoices, so the
     * labels need one entry per choice.
     */
    @JvmStatic
    fun setupAmPmSpinner(
        spinner: ObservableNumberPicker,
        amPmChoices: Array<String>,
        amPmChoicesLabels: Array<String>,
        selectedPosition: Int,
        tag: Int,
        dateWasSelected: () -> Unit
    ): ObservableNumberPicker {
        FieldUtils.applyPickerStyle(spinner, tag)
        spinner.minValue = 0
        // Values are 0-based indexes into the choices. For example, two choices give the range
        // 0..1.
        spinner.maxValue = amPmChoices.size - 1
        spinner.displayedValues = amPmChoicesLabels
        spinner.wrapSelectorWheel = false
        // Blocking descendant focus keeps the picker's inner text input from taking focus, so
        // values change only through the wheel.
        spinner.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS

        // The callback receives no value, so the caller reads the picker's position itself.
        spinner.setOnNumberPickerActionListener {
            dateWasSelected()
        }

        // -1 means no preset, and the picker keeps whatever value it already holds.
        if (selectedPosition != -1) {
            spinner.setPosition(selectedPosition)
        }

        return spinner
    }

    @JvmStatic
    fun setupDaySpinner(
        spinner: ObservableNumberPicker,
        dayChoices: Array<String>,
        dayChoicesLabels: Array<String>,
        selectedPosition: Int,
        tag: Int,
        dateWasSelected: () -> Unit
    ): ObservableNumberPicker {
        FieldUtils.applyPickerStyle(spinner, tag)

        spinner.minValue = 0
        // The labels are assigned before maxValue here. The labels array must still cover every
        // index up to dayChoices.size - 1.
        spinner.displayedValues = dayChoicesLabels
        spinner.maxValue = dayChoices.size - 1
        spinner.wrapSelectorWheel = false
        spinner.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS

        spinner.setOnNumberPickerActionListener {
            dateWasSelected()
        }

        if (selectedPosition != -1) {
            spinner.setPosition(selectedPosition)
        }

        return spinner
    }

    /**
     * The hour and minute wheels use their choices array as both the range and the labels.
     */
    @JvmStatic
    fun setupHourSpinner(
        spinner: ObservableNumberPicker,
        hourChoices: Array<String>,
        selectedPosition: Int,
        tag: Int,
        dateWasSelected: () -> Unit
    ): ObservableNumberPicker {
        FieldUtils.applyPickerStyle(spinner, tag)

        spinner.minValue = 0
        spinner.maxValue = hourChoices.size - 1
        spinner.displayedValues = hourChoices
        spinner.wrapSelectorWheel = false
        spinner.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS

        spinner.setOnNumberPickerActionListener {
            dateWasSelected()
        }

        if (selectedPosition != -1) {
            spinner.setPosition(selectedPosition)
        }

        return spinner
    }

    @JvmStatic
    fun setupMinuteSpinner(
        spinner: ObservableNumberPicker,
        minuteChoices: Array<String>,
        selectedPosition: Int,
        tag: Int,
        dateWasSelected: () -> Unit
    ): ObservableNumberPicker {
        FieldUtils.applyPickerStyle(spinner, tag)

        spinner.minValue = 0
        spinner.maxValue = minuteChoices.size - 1
        spinner.displayedValues = minuteChoices
        spinner.wrapSelectorWheel = false
        spinner.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS

        spinner.setOnNumberPickerActionListener {
            dateWasSelected()
        }

        if (selectedPosition != -1) {
            spinner.setPosition(selectedPosition)
        }

        return spinner
    }
}
