/*
 * Recolors the text of a view from a color name in the property value, resolving the name through
 * ColorResolver against the view's context.
 */
package app.view.property

import android.view.View
import android.widget.TextView
import app.fieldstate.PropertyHandler
import app.ui.ColorUtils as ColorResolver
import com.gardafen.members.sdk.views.CtaView
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelView
import field.FieldProperty
import org.json.JSONObject

class TextColorHandler : PropertyHandler {

    override val type = FieldProperty.FieldPropertyType.TEXT_COLOR

    override fun applyProperty(view: View, value: String?, `object`: JSONObject?) {
        if (value.isNullOrBlank()) return

        // Plain TextViews are recolored directly, while label and call-to-action views hand over
        // their inner label; other views end the call.
        val textView =
            when (view) {
                is TextView -> view
                is FormTextLabelView -> view.labelView
                is CtaView -> view.label
                else -> return
            }

        val context = view.context ?: return
        textView.setTextColor(ColorResolver.resolveNamedColor(context, value))
    }
}
