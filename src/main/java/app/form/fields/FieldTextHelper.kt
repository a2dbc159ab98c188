/*
 * Derives display strings for form text fields and switches a password field between plain and
 * masked text. resolveHelperText prefers a helperText entry from the field's data and otherwise
 * picks a format hint from the field's option params. resolvePlaceholder works the same way for
 * placeholders, preferring the field's own placeholder. showPasswordState and hidePasswordState
 * mirror each other. Each swaps the EditText's transformation method, swaps the toggle button's
 * icon, and rewrites the button's accessibility description, keeping the user's text selection
 * across the swap.
 */
package app.form.fields

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.PasswordTransformationMethod
import android.text.style.ForegroundColorSpan
import android.widget.EditText
import android.widget.ImageView
import androidx.core.content.ContextCompat
import app.resources.ColorRes
import app.resources.Drawables
import app.ui.getFieldData
import com.gardafen.members.sdk.SdkCore as GardafenSdk
import com.gardafen.members.sdk.data.FormField
import org.json.JSONObject

/**
 * Stateless singleton, so its functions can be called from any field without setup.
 */
object FieldTextHelper {

    fun resolveHelperText(
        tdField: FormField,
        context: Context
    ): String? {
        // Chooses the span colour: 0 when the SDK call returns true, otherwise the resolved
        // resource colour. The SDK call runs on every invocation.
        val textColor = if (GardafenSdk.updateCachedPixelSize()) {
            0
        } else {
            ContextCompat.getColor(context, ColorRes.td_wdith_divider)
        }

        val fieldData: JSONObject? = tdField.getFieldData()
        // optString yields an empty string for a missing key, so the emptiness check below covers
        // a null data object, a missing key and an empty value alike.
        var helperText: String? = fieldData?.optString("helperText")

        if (!helperText.isNullOrEmpty()) {
            return helperText
        }

        // Branches are tested in order and the first match wins. For example, a field carrying
        // both TDFieldOptionDateOfBirth and TDFieldOptionMonth gets the date-of-birth hint, not
        // "MM".
        return when {
            tdField.params?.contains("TDFieldOptionDateOfBirth") == true -> {
                // The international option switches the hint to day-first order.
                if (tdField.params?.contains("TDFieldOptionInternationalFormat") == true) {
                    GardafenSdk.sdkHelper.getLocalizedString("DD / MM / YYYY")
                } else {
                    GardafenSdk.sdkHelper.getLocalizedString("MM / DD / YYYY")
                }
            }
            // Only domestic phone fields get a template. A field that also has the international
            // phone option skips this branch and reaches the Month/Year checks, usually ending at
            // null.
            tdField.params?.contains("TDFieldOptionPhoneNumber") == true &&
                    !(tdField.params?.contains("TDFieldOptionPhoneInternationalFormat") == true) -> {
                val phoneTemplate = SpannableStringBuilder("(000) 000-0000")
                // End indices are exclusive. In the 14-character "(000) 000-0000", 1..4 covers the
                // three digits inside the parentheses, 6..9 the middle three and 10..14 the last
                // four.
                phoneTemplate.setSpan(ForegroundColorSpan(textColor), 1, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                phoneTemplate.setSpan(ForegroundColorSpan(textColor), 6, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                phoneTemplate.setSpan(ForegroundColorSpan(textColor), 10, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                phoneTemplate.toString()
            }
            tdField.params?.contains("TDFieldOptionMonth") == true -> GardafenSdk.sdkHelper.getLocalizedString("MM")
            tdField.params?.contains("TDFieldOptionYear") == true -> GardafenSdk.sdkHelper.getLocalizedString("YYYY")
            else -> null
        }
    }

    /**
     * Returns the field's placeholder when it has visible text; otherwise falls back to a format
     * placeholder chosen from params.
     */
    fun resolvePlaceholder(field: FormField): String? {
        val placeholder = field.placeholder
        if (!placeholder.isNullOrBlank()) {
            return field.placeholder
        }
        // This point is reached only for a null, empty or whitespace-only placeholder. A
        // whitespace-only placeholder such as "  " fails isNullOrEmpty, so both format branches
        // are skipped and null is returned.
        if (field.params?.contains("TDFieldOptionCreditCardExpDate") == true && field.placeholder.isNullOrEmpty()) {
            // Expiry is checked before phone, so a field with both options gets "MM/YY".
            return "MM/YY"
        }
        if (field.params?.contains("TDFieldOptionPhoneNumber") == true && field.placeholder.isNullOrEmpty()) {
            return "(         )           -            "
        }
        return null
    }

    fun showPasswordState(textInputView: EditText, closeButton: ImageView) {
        // The selection is saved before the transformation change, which re-renders the text and
        // may move the cursor, and is restored further down.
        val selStart = textInputView.selectionStart
        val selEnd = textInputView.selectionEnd
        val promptMsg = GardafenSdk.sdkHelper.getLocalizedString("Hide/Show password.")
        // A null transformation method shows the raw characters.
        textInputView.transformationMethod = null
        val visibleTextMsg = GardafenSdk.sdkHelper.getLocalizedString(" Text currently visible.")

        closeButton.setImageResource(Drawables.td_field_pass_lvs)
        textInputView.setSelection(selStart, selEnd)
        // The description is built as prompt, then state message (its key already starts with a
        // space), then a space and the activation hint.
        closeButton.contentDescription = "$promptMsg$visibleTextMsg ${GardafenSdk.sdkHelper.getLocalizedString("Double tap to activate.")}"
    }

    /**
     * Inverse of showPasswordState. It masks with PasswordTransformationMethod and switches back
     * to the td_field_pass icon that createClearButton sets for password fields.
     */
    fun hidePasswordState(textInputView: EditText, closeButton: ImageView) {
        val selStart = textInputView.selectionStart
        val selEnd = textInputView.selectionEnd
        val promptMsg = GardafenSdk.sdkHelper.getLocalizedString("Show/Hide password.")
        textInputView.transformationMethod = PasswordTransformationMethod()
        val hiddenTextMsg = GardafenSdk.sdkHelper.getLocalizedString(" Text currently hidden.")

        closeButton.setImageResource(Drawables.td_field_pass)
        textInputView.setSelection(selStart, selEnd)
        closeButton.contentDescription = "$promptMsg$hiddenTextMsg ${GardafenSdk.sdkHelper.getLocalizedString("Double tap to activate.")}"
    }
}
