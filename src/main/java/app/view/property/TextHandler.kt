/*
 * Replaces a text view's text with the property value; other views are ignored.
 */
package app.view.property

import android.view.View
import android.widget.TextView
import app.fieldstate.PropertyHandler
import field.FieldProperty
import org.json.JSONObject

class TextHandler : PropertyHandler {

    override val type = FieldProperty.FieldPropertyType.TEXT

    override fun applyProperty(view: View, value: String?, `object`: JSONObject?) {
        if (view is TextView) {
            // A null value leaves the TextView empty.
            view.text = value
        }
    }
}
