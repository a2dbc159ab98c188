package fields

import android.util.Patterns
import app.forms.validateRegex
import app.ui.ScheduleCalculator
import app.ui.getDateFormat
import app.ui.getMaxLength
import app.ui.getMinLength
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.views.TdFieldView
import com.gardafen.members.sdk.views.form.text.field.container.FormFieldView
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * The per-option checks TdFieldView.isErrorShown runs on a field's text (TDFieldOption...), and the
 * message of the first one that fails, for the field's error text.
 */
object FieldValidators {

    private fun digits(view: TdFieldView): String = view.getText().filter { it.isDigit() }

    private fun has(view: TdFieldView, option: String): Boolean = view.field.params?.contains(option) == true

    /** Four digits. */
    fun isValidYear(view: TdFieldView): Boolean = view.getText().trim().matches(Regex("\\d{4}"))

    /** 1 to 12, with or without a leading zero. */
    fun isValidMonth(view: TdFieldView): Boolean = view.getText().trim().toIntOrNull() in 1..12

    fun isValidEmail(view: TdFieldView): Boolean = Patterns.EMAIL_ADDRESS.matcher(view.getText().trim()).matches()

    /** Five digits, optionally followed by -NNNN. */
    fun isValidZipCode(view: TdFieldView): Boolean = view.getText().trim().matches(Regex("\\d{5}(-?\\d{4})?"))

    /** A real calendar date in the field's order (MM/DD/YYYY, or DD/MM/YYYY when international), not in the future. */
    fun isValidDateOfBirth(view: TdFieldView): Boolean {
        val date = parseFieldDate(view) ?: return false
        return !date.after(Date())
    }

    /** Ten digits (US format); with the international option 7 to 15 digits. */
    fun isValidPhoneNumber(view: TdFieldView): Boolean {
        val count = digits(view).length
        return if (has(view, "TDFieldOptionPhoneInternationalFormat")) count in 7..15 else count == 10
    }

    /** Not blank, and within the field's min/max length. */
    fun isValidTextArea(view: TdFieldView): Boolean = view.getText().isNotBlank() && isWithinCharacterLimit(view)

    /** Passes unless the container's last server validation reported an error. */
    fun isAsyncValid(view: TdFieldView): Boolean = asyncError(view) == null

    /** The date typed lies between the field data's start_date and end_date (each optional). */
    fun isInDateRange(view: TdFieldView): Boolean {
        val date = parseFieldDate(view) ?: return false
        val start = boundary(view, "start_date")
        val end = boundary(view, "end_date")
        return (start == null || !date.before(dayStart(start))) && (end == null || !date.after(end))
    }

    /** Length within the field's min_length/max_length, when given. */
    fun isWithinCharacterLimit(view: TdFieldView): Boolean {
        val length = view.getText().length
        val min = view.field.getMinLength()
        val max = view.field.getMaxLength()
        return (min == null || length >= min) && (max == null || length <= max)
    }

    /** The message of the first failing check, or null when none fails (or none has a message). */
    @JvmStatic
    fun getValidationError(view: TdFieldView): String? {
        val field = view.field
        val text = view.getText()
        val message = when {
            has(view, "TDFieldOptionRegexValidation") && !field.validateRegex(text).first ->
                return field.validateRegex(text).second?.takeIf { it.isNotEmpty() }
            has(view, "TDFieldOptionAsyncValidation") && !isAsyncValid(view) -> return asyncError(view)
            has(view, "TDFieldOptionEmail") && !isValidEmail(view) -> "Please enter a valid email address"
            has(view, "TDFieldOptionPhoneNumber") && !isValidPhoneNumber(view) -> "Please enter a valid phone number"
            has(view, "TDFieldOptionZipCode") && !isValidZipCode(view) -> "Please enter a valid zip code"
            has(view, "TDFieldOptionMonth") && !isValidMonth(view) -> "Please enter a valid month"
            has(view, "TDFieldOptionYear") && !isValidYear(view) -> "Please enter a valid year"
            has(view, "TDFieldOptionDateOfBirth") && !isValidDateOfBirth(view) -> "Please enter a valid date of birth"
            has(view, "TDFieldOptionDateRangeValidation") && !isInDateRange(view) -> "Date is out of range"
            (has(view, "TDFieldOptionShowCharacterCounter") || has(view, "TDFieldOptionTextArea")) &&
                    !isWithinCharacterLimit(view) -> "Text length is out of range"
            else -> return null
        }
        return SdkCore.sdkHelper.getLocalizedString(message)
    }

    private fun asyncError(view: TdFieldView): String? = (view.getFormContainer() as? FormFieldView)?.asyncValidationError

    /** The text's digits read strictly in the field's date order; null if they are no date. */
    private fun parseFieldDate(view: TdFieldView): Date? {
        val digits = digits(view)
        if (digits.length != 8) return null
        val format = SimpleDateFormat(view.field.getDateFormat().replace("/", ""))
        format.isLenient = false
        return try { format.parse(digits) } catch (e: ParseException) { null }
    }

    /** An ISO 8601 date from the field data, as DateField reads start_date/end_date. */
    private fun boundary(view: TdFieldView, key: String): Date? {
        val value = FieldUtils.getValue(view.field, key) as? String
        if (value.isNullOrBlank()) return null
        return try {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(ScheduleCalculator.stripColon(value))
        } catch (e: ParseException) {
            null
        }
    }

    private fun dayStart(date: Date): Date = Calendar.getInstance().apply {
        time = date
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.time
}
