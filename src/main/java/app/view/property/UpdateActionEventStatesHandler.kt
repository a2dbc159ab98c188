/*
 * Passes a list of action event states from the JSON payload to a form field's backing field.
 */
package app.view.property

import android.view.View
import app.fieldstate.PropertyHandler
import app.forms.ActionEventStateActions
import app.ui.FormFieldView as FormField
import field.FieldProperty
import org.json.JSONObject

class UpdateActionEventStatesHandler : PropertyHandler {

    override val type = FieldProperty.FieldPropertyType.UPDATE_ACTION_EVENT_STATES

    override fun applyProperty(view: View, value: String?, `object`: JSONObject?) {
        // The key must be present; if it holds something other than an array, optJSONArray yields
        // null and null is passed on.
        if (view !is FormField || `object` == null || !`object`.has("actionEventStates")) {
            return
        }

        val states = `object`.optJSONArray("actionEventStates")
        view.field?.let {
            ActionEventStateActions.update(it, states)
        }
    }
}
