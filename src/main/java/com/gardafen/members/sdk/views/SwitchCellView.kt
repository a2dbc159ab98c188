package com.gardafen.members.sdk.views

import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import accessibility.SwitchAccessibility
import app.typography.FieldRenderer
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.FormField

/**
 * Cell with a switch: the title on the left and a [ToggleSwitch] on the right. Its value is
 * whether the switch is on. The screen that owns it listens through [setOnCheckedChangeListener].
 */
internal class SwitchCellView(activity: MainActivity, field: FormField) : BaseFieldView(activity, field) {

    private val toggle = ToggleSwitch(activity)
    private var checkedChangeListener: ToggleSwitch.OnCheckedChangeListener? = null

    init {
        applyMargins()
        toggle.id = View.generateViewId()
        toggle.setOnCheckedChangeListener { view, isChecked -> checkedChangeListener?.onCheckedChanged(view, isChecked) }
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        params.rightMargin = Math.round(16 * density)
        addView(toggle, params)

        initDefaultLabel()
        titleView.text = field.title
        (titleView.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.LEFT_OF, toggle.id)
        ViewCompat.setAccessibilityDelegate(this, SwitchAccessibility(this, titleView, toggle))
    }

    fun getCheckedChangeListener(): ToggleSwitch.OnCheckedChangeListener? = checkedChangeListener

    fun setOnCheckedChangeListener(listener: ToggleSwitch.OnCheckedChangeListener?) {
        checkedChangeListener = listener
    }

    fun setChecked(checked: Boolean) {
        toggle.isChecked = checked
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        toggle.isEnabled = enabled
    }

    override fun getFieldValue(): Any = toggle.isChecked

    override fun setFieldValue(value: Any?) {
        if (value is Boolean) toggle.isChecked = value
    }

    override fun commit() {}

    companion object {
        /** The server's type for a switch cell, named like the other cells ("cellWithCheck"...). */
        @JvmField
        var typeName = "cellWithSwitch"

        /** Always returns true; padding goes through FieldRenderer only for a ConstraintLayout parent. */
        fun attach(activity: MainActivity, root: ViewGroup, field: FormField, index: Int): Boolean {
            FieldRenderer.addToParent(SwitchCellView(activity, field), root, index)
            if (root is ConstraintLayout) FieldRenderer.applyPadding(activity, field)
            return true
        }
    }
}
