/*
 * Builds the accessibility text for a FieldContainerLayout, and every answer depends on whether
 * the container's field has a non-blank accessibilityLabel. Without one, the container reads the
 * titles of its first layout's inner fields (falling back to their text) joined by ". ", adds a
 * disabled marker when the view is disabled, is announced as a container and hints at swiping into
 * its inner views. With one, that label is read and the role and hint come from the base delegate.
 */
package app.typography

import android.view.View
import accessibility.FieldAccessibilityDelegate as AccessibilityDelegate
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
            // A null fieldLayouts list counts as zero, which gives null.
            val count = container.field.fieldLayouts?.size ?: 0
            val hasCustom = hasAccessibilityLabel()
            return if (!hasCustom && count > 0) {
                val layout = container.field.fieldLayouts?.get(0)
                val fields = layout?.containerFields?.joinToString(". ") {
                    if (!it.title.isNullOrBlank()) it.title
                    else it.text
                }
                fields + (if (!view.isEnabled) "Disabled".localize() else "")
            } else null
        }

    override fun getRoleDescription(): String? =
        if (hasAccessibilityLabel()) super.getRoleDescription() else ". ${"Container".localize()}"

    override fun getActionHint(): String? =
        if (!hasAccessibilityLabel()) {
            "%s. %s".localize(
                "Swipe right to navigate inner views",
                (if (view.isEnabled) super.getActionHint() ?: "" else ""))
        } else super.getActionHint()

    override fun getLabelText(): String? =
        if (hasAccessibilityLabel()) container.field.accessibilityLabel else null

    private fun hasAccessibilityLabel() : Boolean {
        return !container.field.accessibilityLabel.isNullOrBlank()
    }
}
