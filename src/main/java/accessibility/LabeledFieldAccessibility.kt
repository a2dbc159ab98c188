/*
 * Base for field accessibility delegates that read label text from a separate TextView. Each
 * subclass chooses the widget class name that is reported. The base also supplies a default
 * localized activation hint.
 */
package accessibility

import app.accessibility.ViewAccessibilityBase
import android.view.View
import android.widget.TextView
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.gardafen.members.sdk.views.BaseFieldView
import kotlin.reflect.KClass

abstract class LabeledFieldAccessibility<V>(view: V, private val label: TextView): ViewAccessibilityBase<V>(view) where V : BaseFieldView {

    override fun getLabelText(): String? {
        // Missing text gives a null label, not an empty string.
        return label.text?.toString()
    }

    override fun initializeNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.initializeNodeInfo(host, info)
        // This runs after the base initialization, so the subclass's widget class name is the last
        // value written to className.
        info.className = getWidgetClass().qualifiedName
    }

    override fun getActionHint(): String? {
        return "Double tap to activate.".localize()
    }

    protected abstract fun getWidgetClass(): KClass<*>
}
