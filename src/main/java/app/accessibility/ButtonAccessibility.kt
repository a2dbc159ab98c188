/*
 * Makes a plain view read as a button: the label comes from a title key and the state from a
 * description key, both translated through the StringLookup. The companion factories build the
 * object and install it as the view's accessibility delegate; building one with the constructor
 * alone leaves it unattached.
 */
package app.accessibility

import android.view.View
import android.widget.Button
import androidx.core.view.ViewCompat
import app.core.StringLookup
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import kotlin.properties.Delegates

internal class ButtonAccessibility(
    view: View,
    unlocalizedTitle: String?,
    unlocalizedDescription: String?,
    private val stringResource: StringLookup
) : ViewAccessibilityBase<View>(view) {
    /**
     * Each assignment, even of the same value, calls invalidate so the spoken text follows the new
     * key.
     */
    var unlocalizedTitle: String? by Delegates.observable(unlocalizedTitle) { _, _, _ ->
        invalidate()
    }
    var unlocalizedDescription: String? by Delegates.observable(unlocalizedDescription) { _, _, _ ->
        invalidate()
    }

    init {
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    override fun getLabelText(): String? {
        return unlocalizedTitle?.let { it.localize() }
    }

    /**
     * Params are ignored; the receiver string alone is the lookup key.
     */
    override fun String.localize(vararg params: Any?): String {
        return stringResource.lookup(this)
    }

    override fun initializeNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.initializeNodeInfo(host, info)
        // Reporting the Button class name lets accessibility services treat the view as a button
        // whatever its real type.
        info.setClassName(Button::class.qualifiedName)
    }

    override fun getStateDescription() = unlocalizedDescription?.let { it.localize() }
    override fun getActionHint() = "Double tap to activate".localize()

    companion object {
        // Same as createWithDescription with no description, so getStateDescription() returns null.
        @JvmStatic
        fun create(view: View, stringResource: StringLookup, title: String?)
        = createWithDescription(view, stringResource, title)

        @JvmStatic
        fun createWithDescription(
            view: View,
            stringResource: StringLookup,
            title: String? = null,
            description: String? = null
        ) = ButtonAccessibility(view, title, description, stringResource).also {
            ViewCompat.setAccessibilityDelegate(view, it)
        }
    }
}
