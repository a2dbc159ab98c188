/*
 * Resets the action event states of a form field's backing field; non-form views, and form views
 * with no field, are skipped.
 */
package app.view.property

import android.view.View
import app.fieldstate.PropertyHandler
import app.forms.ActionEventStateActions
import app.ui.FormFieldView as FormField
import field.FieldProperty
import org.json.JSONObject

class ResetActionEventStatesHandler : PropertyHandler {

    override val type = FieldProperty.FieldPropertyType.RESET_ACTION_EVENT_STATES

    override fun applyProperty(view: View, value: String?, `object`: JSONObject?) {
        if (view is FormField) {
            view.field?.let {
                ActionEventStateActions.reset(it)
            }
        }
    }
}
