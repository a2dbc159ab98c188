package app.typography

import android.view.View
import app.accessibility.AccessibilityDelegate
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView

class FieldContainerAccessibility(
    view: View,
    field: FormField?,
    labelView: FormTextLabelTextView?,
    private val container: FieldContainerLayout
) : AccessibilityDelegate(view, field, labelView) {

    override val childrenDescription: String?
        get() {
            // The generated description is used only when there is no custom accessibility label
            // and at least one field layout.
            val count = container.field.fieldLayouts?.size ?: 0
            val hasCustom = hasAccessibilityLabel()
            val desc: String? = if (!hasCustom && count > 0) {
                val layout = container.field.fieldLayouts?.get(0)
                // Each child contributes its title, or its text if the title is blank. For
                // example, "Name" and "Email" become "Name. Email".
                val fields = layout?.containerFields?.joinToString(". ") {
                    if (!it.title.isNullOrBlank()) it.title
                    else it.text
                }
                fields + (if (!hostView().isEnabled) localize("Disabled") else "")
            } else null
            return desc
        }

    /**
     * The leading ". " separates the role from the text spoken before it.
     */
    override val accessibilityRoleDescription: String?
        get() = if (hasAccessibilityLabel()) super.accessibilityRoleDescription else ". ${localize("Container")}"

    /**
     * While the container is disabled, the parent hint is dropped and only the swipe instruction
     * remains.
     */
    override val accessibilityHint: String?
        get() = if (!hasAccessibilityLabel()) {
            localize("%s. %s",
                "Swipe right to navigate inner views",
                (if (hostView().isEnabled) super.accessibilityHint ?: "" else ""))
        } else super.accessibilityHint

    /**
     * The custom label is exposed only when it is non-blank. Otherwise the children description
     * stands in.
     */
    override val contentLabel: String?
        get() = if (hasAccessibilityLabel()) container.field.accessibilityLabel else null

    private fun hasAccessibilityLabel() : Boolean {
        return !container.field.accessibilityLabel.isNullOrBlank()
    }
}
