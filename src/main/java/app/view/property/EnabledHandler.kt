/*
 * Sets a view's enabled flag from the property value.
 */
package app.view.property

import android.view.View
import app.fieldstate.PropertyHandler
import field.FieldProperty
import org.json.JSONObject

class EnabledHandler : PropertyHandler {

    override val type = FieldProperty.FieldPropertyType.IS_ENABLED

    override fun applyProperty(view: View, value: String?, `object`: JSONObject?) {
        // parseBoolean is true only for "true" in any case; null or any other text disables the
        // view.
        view.isEnabled = java.lang.Boolean.parseBoolean(value)
    }
}
