package app.fieldstate

import android.view.View
import field.FieldProperty
import org.json.JSONObject

/**
 * Inherit this interface to perform behavior against the views when properties
 * are filtered.
 */
interface PropertyHandler {
    /**
     * Apply the property onto the view
     *
     * @param view the view that this property applies to
     * @param data Property input or value
     * @param moreData Used for multiple values inserted in property
     */
    fun applyProperty(view: View, data: String?, moreData: JSONObject?)

    /**
     * The Type of Property that this handler supports
     */
    val type: FieldProperty.FieldPropertyType?
}
