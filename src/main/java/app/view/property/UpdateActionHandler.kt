/*
 * Replaces the action on a form field's backing field with one parsed from the payload's "action"
 * entry.
 */
package app.view.property

import android.view.View
import app.fieldstate.PropertyHandler
import app.ui.FormFieldView as FormField
import com.gardafen.members.sdk.utils.ActionJsonUtils.parseAction
import field.FieldProperty
import org.json.JSONObject

class UpdateActionHandler : PropertyHandler {

    override val type = FieldProperty.FieldPropertyType.UPDATE_ACTION

    override fun applyProperty(view: View, value: String?, `object`: JSONObject?) {
        if (view !is FormField || `object` == null || !`object`.has("action")) {
            return
        }

        // If "action" is not an object, optJSONObject gives null and parseAction receives null.
        view.field?.action = parseAction(`object`.optJSONObject("action"))
    }
}
