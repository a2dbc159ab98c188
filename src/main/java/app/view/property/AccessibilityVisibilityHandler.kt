/*
 * Maps an accessibility-visibility property value onto a view: "visible" and "hide" go to
 * AccessibilityActions, and any other value, including null, is only logged as a warning.
 */
package app.view.property

import android.view.View
import app.fieldstate.PropertyHandler
import app.forms.AccessibilityActions
import app.ui.TdLog as AppLogger
import field.FieldProperty
import org.json.JSONObject

class AccessibilityVisibilityHandler : PropertyHandler {

    override val type = FieldProperty.FieldPropertyType.ACCESSIBILITY_VISIBILITY

    override fun applyProperty(
        view: View,
        value: String?,
        `object`: JSONObject?
    ) {
        // Matching is exact and case-sensitive, so "Visible" falls to the warning.
        when (value) {
            "visible" -> AccessibilityActions.show(view)
            "hide" -> AccessibilityActions.hide(view)
            else -> AppLogger.warn(this, "Unknown accessibility visibility param: $value")
        }
    }
}
