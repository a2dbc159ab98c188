/*
 * Gives a TextView accessibility extras only while it has click listeners: a localized button
 * role, an activation hint and its text as label, all null otherwise.
 */
package app.accessibility

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

class TextViewAccessibilityHelper @JvmOverloads constructor(
    view: TextView,
    private val isActionable: () -> Boolean = { false }
) : ViewAccessibilityBase<TextView>(view) {

    override fun getRoleDescription(): String? =
        if (view.hasOnClickListeners()) "button".localize() else null

    override fun getActionHint(): String? =
        if (view.hasOnClickListeners()) "Double tap to activate.".localize() else null

    override fun getLabelText(): String? =
        if (view.hasOnClickListeners()) view.text?.toString() else null

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        // Checked on each node-info build, so the lambda can follow current state; by default it
        // returns false and the class name is left as the superclass set it.
        if (isActionable()) {
            info.className = Button::class.qualifiedName
        }
    }
}
