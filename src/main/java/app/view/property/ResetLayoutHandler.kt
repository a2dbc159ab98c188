/*
 * Rebinds a view to the layout held by its field; the view must be both a form field and
 * layout-bindable, and a missing field or layout does nothing.
 */
package app.view.property

import android.view.View
import app.fieldstate.PropertyHandler
import app.ui.FormFieldView as FormField
import layouts.LayoutBindable
import field.FieldProperty
import org.json.JSONObject

class ResetLayoutHandler : PropertyHandler {

    override val type = FieldProperty.FieldPropertyType.RESET_LAYOUT

    override fun applyProperty(view: View, value: String?, `object`: JSONObject?) {
        if (view is FormField && view is LayoutBindable) {
            val layout = view.field?.layout ?: return

            view.bindLayout(layout)
        }
    }
}
