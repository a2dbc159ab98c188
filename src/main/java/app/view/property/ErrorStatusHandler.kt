/*
 * Sets the error status of views that can display one.
 */
package app.view.property

import android.view.View
import app.fieldstate.PropertyHandler
import app.forms.setFlagged
import app.ui.ErrorDisplay
import field.FieldProperty
import org.json.JSONObject

class ErrorStatusHandler : PropertyHandler {

    override val type = FieldProperty.FieldPropertyType.IS_ERROR_STATUS

    override fun applyProperty(view: View, value: String?, `object`: JSONObject?) {
        if (view !is ErrorDisplay) {
            return
        }

        // Only "true" or "false", in any case, pass; null or other text changes nothing.
        val isError = value?.lowercase()?.toBooleanStrictOrNull() ?: return

        // The view is flagged even when the status being set is false.
        view.setFlagged(true)
        view.setErrorStatus(isError)
    }
}
