/*
 * Clears a field's input when the clear-input property arrives: text fields get empty text,
 * selection inputs go back to position 0, and other views are left alone.
 */
package app.view.property

import android.view.View
import android.widget.EditText
import app.fieldstate.PropertyHandler
import com.gardafen.members.sdk.views.DropdownSpinner as SelectionInputView
import field.FieldProperty
import org.json.JSONObject

class ClearInputHandler : PropertyHandler {

    override val type = FieldProperty.FieldPropertyType.CLEAR_INPUT

    override fun applyProperty(view: View, value: String?, `object`: JSONObject?) {
        if (view is EditText) {
            view.setText("")
        } else if (view is SelectionInputView) {
            view.setSelection(0)
        }
    }
}
