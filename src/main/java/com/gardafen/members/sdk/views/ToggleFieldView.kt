/*
 * A toggle field: the title fills the row and a ToggleSwitch sits at the right end. The switch's
 * starting state comes from the field's text. After that, getFieldValue reads the live switch
 * state and setFieldValue accepts only Booleans. attach places the view through FieldRenderer and
 * then applies the field's padding.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.typography.FieldRenderer
import app.ui.FormFieldView
import com.gardafen.members.sdk.data.FormField

/**
 * Toggle field (type "toggle"): the field's title beside a [ToggleSwitch]. The value is whether
 * the switch is on; a field text of "true" or "Y" starts it on.
 */
internal class ToggleFieldView(context: Context, override val field: FormField) : LinearLayout(context), FormFieldView {

    private val toggle = ToggleSwitch(context)

    init {
        field.view = this
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val title = TextView(context)
        title.text = field.title
        // A width of 0 with weight 1 gives the title all the leftover space, which pushes the
        // switch to the right edge.
        addView(title, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        addView(toggle)
        // Only an exact "Y" starts the switch on. "true" starts it on in any letter case, so
        // "TRUE" does, while "y" does not.
        toggle.isChecked = field.text == "Y" || field.text.toBoolean()
    }

    override fun getBottomMargin(): Int = 0

    override fun getFieldValue(): Any = toggle.isChecked

    override fun setFieldValue(value: Any?) {
        // Values that are not Booleans, such as the text "Y", are ignored, so the text form is
        // read only when the view is built.
        if (value is Boolean) toggle.isChecked = value
    }

    override fun commit() {}

    override fun refresh() {}

    companion object {
        @JvmField
        var TYPE_NAME = "toggle"

        fun attach(context: Context, root: ViewGroup, field: FormField, index: Int): Boolean {
            val added = FieldRenderer.placeField(context, root, index, ToggleFieldView(context, field), field)
            FieldRenderer.applyPadding(context, field)
            return added
        }
    }
}
