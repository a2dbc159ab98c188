/*
 * Sets up a single-line form text field in its init block from the option names in its FormField's
 * params: typography and colours, picker mode, initial text, input type, layout and read-only
 * state. Options are tested with contains, and each if/else chain takes only its first match, so
 * branch order sets priority. The input type can be written three times: by the picker branches,
 * by the no-autocorrect option and by the long option chain near the end. Each later write
 * replaces the earlier one.
 */
package app.field

import android.annotation.SuppressLint
import android.text.InputType
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.forms.setTypography
import app.navigation.FormController
import app.resources.Dimens
import app.typography.LabelStyles
import com.gardafen.members.sdk.MainActivity as MainActivity2
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.TdFieldView as FieldContainerView
import com.gardafen.members.sdk.views.FieldEditText
import java.util.Locale

@SuppressLint("ClickableViewAccessibility")
class FormFieldEditText(mainAct: MainActivity2, formState: FormController?, container: FieldContainerView, readonly: Boolean, private val tdField: FormField) : FieldEditText(mainAct, formState, container) {
    init {
        setTypography(LabelStyles.labelRegular)
        setTextColor(-0xe7e6e7)
        setHintTextColor(-0x6e6c6d)
        // Picker fields get no keyboard (input type 0), no movement method and no focus, so the
        // text only shows the chosen value.
        if (tdField.params != null && tdField.params.contains("TDFieldOptionCalendarPicker")) {
            setInputType(0)
            setMovementMethod(null)
            super.setFocusable(false)
            // the touch goes to the container under it, which opens the picker
            isClickable = false
            isLongClickable = false
        } else if (tdField.params != null && tdField.params.contains("TDFieldOptionTimePicker")) {
            setInputType(0)
            setMovementMethod(null)
            super.setFocusable(false)
            isClickable = false
            isLongClickable = false
        }
        isCursorVisible = false
        setSingleLine(true)
        setHintTextColor(-0x6e6c6d)

        var editTextViewText = tdField.text

        if (tdField.params != null && tdField.params.contains("TDFieldOptionCapitalizeCharacters")) {
            editTextViewText = editTextViewText.uppercase(Locale.getDefault())
        } else if (tdField.params != null && tdField.params.contains("TDFieldOptionZipCode") && editTextViewText.length == 9) {
            editTextViewText = editTextViewText.substring(0, 5) + "-" + editTextViewText.substring(5)
        }
        // Empty text is not set, so the hint stays visible.
        if (editTextViewText.isNotEmpty()) {
            setText(editTextViewText)
        }

        // Places the cursor after the last character, e.g. position 10 for 12345-6789, or 0 when
        // the text is empty.
        setSelection(if (TextUtils.isEmpty(editTextViewText)) 0 else editTextViewText.length)
        if (tdField.params != null && tdField.params.contains("TDFieldOptionAutoCorrectNone")) {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }

        // Zero width with weight 1 lets the field take the space left over in a horizontal
        // LinearLayout parent.
        val params = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT
        )
        params. weight = 1f
        layoutParams = params
        val horizontalPadding: Int = getResources().getDimensionPixelSize(Dimens.horizontalPadding)
        setPadding(horizontalPadding, 0, horizontalPadding, 0)

        // Only the first matching option applies; e.g. params holding both the password and email
        // options get the password type.
        if (tdField.params != null && tdField.params.contains("TDFieldOptionDateOfBirth")) {
            inputType = InputType.TYPE_CLASS_NUMBER
        } else if (tdField.params != null && tdField.params.contains("TDFieldOptionPassword")) {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        } else if (tdField.params != null && tdField.params.contains("TDFieldOptionEmail")) {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        } else if (tdField.params != null && tdField.params.contains("TDFieldOptionPhoneNumber")) {
            inputType = InputType.TYPE_CLASS_NUMBER
        } else if (tdField.params != null && tdField.params.contains("TDFieldOptionZipCode")) {
            inputType = InputType.TYPE_CLASS_NUMBER
        } else if (tdField.params != null && tdField.params.contains("TDFieldOptionMonth")) {
            inputType = InputType.TYPE_CLASS_NUMBER
        } else if (tdField.params != null && tdField.params.contains("TDFieldOptionYear")) {
            inputType = InputType.TYPE_CLASS_NUMBER
        } else if (tdField.params != null && tdField.params.contains("TDFieldOptionCreditCard")) {
            inputType = InputType.TYPE_CLASS_NUMBER
        } else if (tdField.params != null && tdField.params.contains("TDFieldOptionCreditCardExpDate")) {
            inputType = InputType.TYPE_CLASS_NUMBER
        } else if (tdField.params != null && tdField.params.contains("TDFieldOptionDecimalNumber")) {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        } else if (tdField.params != null && tdField.params.contains("TDFieldOptionNumber")) {
            inputType = InputType.TYPE_CLASS_NUMBER
        } else if (tdField.params != null && tdField.params.contains("TDFieldOptionCapitalizeWords")) {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        }

        // Read-only fields can't be clicked or focused.
        if (readonly) {
            // Applied after the text and input type are set, so a read-only field keeps its value
            // and formatting but takes no clicks or focus.
            isClickable = false
            isFocusable = false
        }
        // Keeps the field in the accessibility tree even when it is read-only or not focusable.
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }
}
