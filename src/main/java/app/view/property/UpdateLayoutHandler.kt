/*
 * Parses a layout from the whole JSON payload and binds it to any layout-bindable view, ignoring
 * the string value.
 */
package app.view.property

import android.view.View
import app.fieldstate.PropertyHandler
import com.gardafen.members.sdk.utils.ActionJsonUtils.parseLayout
import layouts.LayoutBindable
import field.FieldProperty
import org.json.JSONObject

class UpdateLayoutHandler : PropertyHandler {

    override val type = FieldProperty.FieldPropertyType.UPDATE_LAYOUT

    override fun applyProperty(view: View, value: String?, `object`: JSONObject?) {
        if (view !is LayoutBindable || `object` == null) {
            return
        }

        // A payload that yields no layout leaves the current one in place.
        val layout = parseLayout(`object`) ?: return
        view.bindLayout(layout, true)
    }
}
