/*
 * A blank view that makes a tappable area in a form, passing each tap to the field's click
 * listener and drawing its look through a LayoutRenderer. The renderer paints behind and over the
 * view's own content, and its bounds are refreshed on each size change. The view holds no value:
 * the value, commit and refresh members do nothing, and error state lives in a FormErrorBase.
 * attach adds it to the parent, then applies the layout's dp height and the field's padding.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import layouts.LayoutBindable
import layouts.LayoutRenderer
import app.typography.FieldRenderer
import app.typography.DimensionType
import app.ui.DimensionHelper
import app.ui.ErrorDisplay
import app.ui.FormFieldView as FieldView
import app.ui.FormErrorBase
import com.gardafen.members.sdk.data.FieldLayout2
import com.gardafen.members.sdk.data.FormField

internal class ClickableFieldView(
    context: Context,
    val tdField: FormField
) : View(context), FieldView, LayoutBindable, ErrorDisplay {

    private val renderer = LayoutRenderer(this)
    private val errorState = FormErrorBase()

    init {
        tdField.view = this
        // A field with no click listener is hidden from accessibility services, though the view
        // still takes clicks.
        if (field.clickActionListener == null) setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
        setOnClickListener { view: View -> handleClick(view) }

        // Without a layout, bindLayout is not called at construction.
        tdField.layout?.let { bindLayout(it) }
    }

    private fun handleClick(view: View) {
        // The listener is read at click time, so one set after construction still gets taps.
        field.clickActionListener?.onClick(field)
    }

    override fun bindLayout(layout: FieldLayout2, animate: Boolean) { renderer.bind(layout, animate) }
    override fun refresh() {}
    /**
     * field and tdField are the same object; field fulfils the FieldView contract.
     */
    override val field: FormField get() = tdField

    override fun onDraw(canvas: Canvas) { renderer.drawBehind(canvas); super.onDraw(canvas); renderer.drawOver(canvas) }
    /**
     * The renderer's bounds are refreshed after the superclass handles each resize.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int)
    { super.onSizeChanged(w, h, oldw, oldh); renderer.updateBounds() }


    /**
     * Validity comes from errorState alone, since the view holds no value.
     */
    override val isValid get() = errorState.isValid
    override fun getBottomMargin() = 0
    override fun setErrorMessage(message: String?) = errorState.setErrorMessage(message)
    override fun setErrorStatus(hasError: Boolean) = errorState.setErrorStatus(hasError)
    override fun getFieldValue(): Any? = null
    override fun setFieldValue(value: Any?) { }
    override fun commit() { }

    companion object {
        fun attach(context: Context, root: ViewGroup, field: FormField, indexInParent: Int): Boolean {
            val button = ClickableFieldView(context, field)
            FieldRenderer.addToParent(button, root, indexInParent)
            // The layout's dp height is the view's own; in a container the constraints set it again.
            field.layout?.height?.takeIf { it.type == DimensionType.DP }?.let {
                // The dp height becomes pixels, e.g. 48 dp at density 2 gives 96.
                button.layoutParams.height = DimensionHelper.dpToPx(context, it.value)
            }
            FieldRenderer.applyPadding(context, field)
            return true
        }
    }
}
