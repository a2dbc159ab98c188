package com.gardafen.members.sdk.views

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import app.screens.ScreenCallbacks
import app.typography.FieldRenderer
import app.ui.FormFieldView
import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.data.FormField

/**
 * Radio-button field: one button per field option, labelled with the option text; the option
 * marked selected starts checked. The value is the name of the checked option.
 */
class RadioButtonsFieldView(context: Context, override val field: FormField) : RadioGroup(context), FormFieldView {

    private val buttons = LinkedHashMap<Int, FieldOption>()
    private var selectionChangeListener: (() -> Unit)? = null

    /** The name of the checked option, or null while none is checked. */
    val selectedFieldName: String?
        get() = buttons[checkedRadioButtonId]?.name

    init {
        field.view = this
        orientation = VERTICAL
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        for (option in field.options) {
            val button = RadioButton(context)
            button.id = View.generateViewId()
            button.text = option.text
            buttons[button.id] = option
            addView(button)
            if (option.selected) check(button.id)
        }
        setOnCheckedChangeListener { _, _ -> selectionChangeListener?.invoke() }
    }

    fun setSelectionChangeListener(listener: () -> Unit) {
        selectionChangeListener = listener
    }

    override fun getBottomMargin(): Int = 0

    override fun getFieldValue(): Any? = selectedFieldName

    /** Checks the option with that name; any other value clears the selection. */
    override fun setFieldValue(value: Any?) {
        val id = buttons.entries.firstOrNull { it.value.name == value }?.key
        if (id != null) check(id) else clearCheck()
    }

    override fun commit() {}

    override fun refresh() {}

    companion object {
        @JvmField
        var typeName = "formRadioButtons"

        fun attach(context: Context, root: ViewGroup, field: FormField, index: Int, controller: ScreenCallbacks): Boolean {
            val added = FieldRenderer.placeField(context, root, index, RadioButtonsFieldView(context, field), field)
            FieldRenderer.applyPadding(context, field)
            return added
        }
    }
}
