/*
 * Describes an editable form field to screen readers as an input box, labelled by the field's
 * first non-blank title, text or name. State text is built from the container's helper text, its
 * error view and the typed value, which TextValueFormatter shapes before it is read out.
 */
package app.accessibility

import android.view.View
import app.forms.StringResources
import app.forms.TextValueFormatter
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.FieldEditText
import com.gardafen.members.sdk.views.TdFieldView
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

internal class TextInputAccessibility(
    private val containerView:TdFieldView,
    view: FieldEditText,
    field: FormField?
) : FormFieldAccessibilityBase<FieldEditText>(view, field) {

    private fun expectedFormatHint() : String?{
        val hint =
            containerView.helperText?.trim()?.takeIf { it.isNotBlank() }?.let { StringResources.formatHint(it) }
        return hint?.let { "Expected format %s.".localize(it) }
    }

    override fun getRoleDescription(): String? {
        return "Input box".localize()
    }

    override fun getLabelText(): String? {
        return (field?.title?.takeIf { it.isNotBlank() }
            ?: field?.text?.takeIf { it.isNotBlank() }
            ?: field?.name?.takeIf { it.isNotBlank() })
    }

    override fun initializeNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.initializeNodeInfo(host, info)
        // Clearing the node text means the value is given through the state description instead.
        info.setText(null)
    }

    override fun getStateDescription(): String? {
        val header = expectedFormatHint().let { if (it.isNullOrEmpty()) "" else "$it. "}

        // A visible error replaces the value entirely, leaving only the header and the error note.
        return if (containerView.getErrorView().visibility == View.VISIBLE) header + "Invalid entry.".localize()
        else {
            view.text.let {
                if (it.isNullOrEmpty()) {
                    header + "Blank".localize()
                } else {
                    val value = TextValueFormatter.format(view.text)
                    val isPassword = field?.params?.contains("TDFieldOptionPassword") == true
                    // Password fields drop the format hint and report only a length: a formatted
                    // value of abcd gives "Text masked. Value: 4 characters".
                    if (isPassword) {
                        "Text masked".localize() + ". " + "Value: %s characters".localize(value.length)
                    } else {
                        header + "Value: %s".localize(value)
                    }
                }
            }
        }
    }
}
