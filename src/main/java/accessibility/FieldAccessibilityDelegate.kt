package accessibility

import android.view.View
import android.widget.TextView
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import app.accessibility.FormFieldAccessibilityBase
import com.gardafen.members.sdk.data.FormField

/**
 * Screen-reader delegate of a field row that takes over its label (buttons, footer buttons,
 * call-to-action rows, label rows, containers): it is read as the field's accessibility label, else
 * the label view's text, else the field title; a field with an action reads as a button.
 */
open class FieldAccessibilityDelegate(
    view: View,
    field: FormField?,
    private val labelView: TextView?
) : FormFieldAccessibilityBase<View>(view, field) {

    /** What the row's children say, read when there is no label. */
    protected open val childrenDescription: String?
        get() = null

    private fun isButton() = field?.action != null || field?.clickActionListener != null || isActionable()

    override fun getLabelText(): String? =
        field?.accessibilityLabel?.takeIf { it.isNotBlank() }
            ?: labelView?.text?.toString()?.takeIf { it.isNotBlank() }
            ?: field?.title?.takeIf { it.isNotBlank() }

    override fun getRoleDescription(): String? = if (isButton()) "button".localize() else null

    override fun getActionHint(): String? = if (isButton()) "Double tap to activate.".localize() else null

    override fun initializeNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.initializeNodeInfo(host, info)
        if (getLabelText() == null) childrenDescription?.let { info.contentDescription = it }
    }
}
