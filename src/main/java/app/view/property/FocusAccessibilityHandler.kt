/*
 * Moves accessibility focus to the view whenever this property arrives; the value and the JSON
 * payload are ignored, so even a null value triggers it.
 */
package app.view.property

import android.view.View
import app.fieldstate.PropertyHandler
import app.forms.AccessibilityActions
import field.FieldProperty
import org.json.JSONObject

class FocusAccessibilityHandler : PropertyHandler {

    override val type = FieldProperty.FieldPropertyType.FOCUS_ACCESSIBILITY

    override fun applyProperty(view: View, value: String?, `object`: JSONObject?) {
        AccessibilityActions.focus(view)
    }
}
