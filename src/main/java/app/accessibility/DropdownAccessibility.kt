/*
 * Describes a form field container to screen readers, treating it as a dropdown when the field has
 * options or carries the date picker param, and as a plain field otherwise. Label text is the
 * first non-blank title, text or name. State text joins an optional caller-set description with a
 * format hint, an error note, or the dropdown wording and selected value. The action hint follows
 * the same cases.
 */
package app.accessibility

import android.view.View
import app.forms.StringResources
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.TdFieldView

internal class DropdownAccessibility(
    view: TdFieldView,
    field: FormField?
) : FormFieldAccessibilityBase<TdFieldView>(view, field, { false }) {

    private fun expectedFormatHint() : String?{
        // Helper text is trimmed and dropped when blank before StringResources.formatHint shapes
        // it.
        val hint = view.helperText?.trim()?.takeIf { it.isNotBlank() }?.let { StringResources.formatHint(it) }
        return hint?.let { "Expected format %s.".localize(it) }
    }

    /**
     * Announces whether the form field is a dropdown field or not.
     */
    override fun getRoleDescription(): String? {
        val isDropdown =
            field?.options?.isEmpty() == false || field?.params?.contains("TDFieldOptionDatePicker") == true
        return if (!isDropdown) {
            "field".localize()
        } else {
            null
        }
    }

    override fun getLabelText(): String? {
        return (field?.title?.takeIf { it.isNotBlank() }
            ?: field?.text?.takeIf { it.isNotBlank() }
            ?: field?.name?.takeIf { it.isNotBlank() })
    }

    fun setDescription(desc: String){
        var text: String? = desc.trim()
        if (text.isNullOrBlank()) {
            text = null
        }
        // Ensures a sentence break: "Pick one" becomes "Pick one. ", "Done." becomes "Done. ", and
        // blank input clears to an empty string.
        description = text?.let { it + if (it.endsWith(".")) " " else ". "  } ?: ""
    }

    private var description = ""

    override fun getStateDescription(): String? {
        var value: String = expectedFormatHint() ?: ""
        val hasError = view.getErrorView().visibility == View.VISIBLE
        val isDatePicker = field?.params?.contains("TDFieldOptionDatePicker") == true
        val hasOption = field?.options?.isEmpty() == false
        if (hasError) {
            value += ". ${"Invalid entry.".localize()}"
        } else if ((hasOption || isDatePicker) && view.getText().isNotBlank()) {
            value = "Dropdown.".localize() + " " +
                    "%s selected.".localize(view.getText())
        } else if (hasOption || isDatePicker) {
            value = "Dropdown.".localize()
        }
        return description + value
    }
    /**
     * Dropdown hint
     *
     * "Swipe right for input."
     * "Double tap to activate."
     * "Double tap to change selection."
     */
    override fun getActionHint(): String? {
        val hasError = view.getErrorView().visibility == View.VISIBLE
        val isDatePicker = field?.params?.contains("TDFieldOptionDatePicker") == true
        val hasOption = field?.options?.isEmpty() == false
        var string = "Swipe right for input."
        // An error shown on a date picker without options skips this branch and still gets the
        // text-based hint below.
        if (hasError && hasOption) {
            string = "Double tap to activate."
        } else if (hasOption || isDatePicker) {
            if (view.getText().isBlank()) {
                string = "Double tap to activate."
            } else {
                string = "Double tap to change selection."
            }
        }
        return string.localize()
    }
}
