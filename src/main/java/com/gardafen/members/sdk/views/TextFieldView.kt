package com.gardafen.members.sdk.views

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import app.typography.FieldRenderer
import app.ui.FormFieldView
import com.gardafen.members.sdk.data.FormField
import com.google.android.gms.maps.MapView

/**
 * Map field (type "mapViewField"): a Google [MapView] across the screen, half the screen high.
 * The screen that shows it drives the map's lifecycle (onCreate, onStart, ...) and draws on it
 * through getMapAsync. It holds no value.
 */
class TextFieldView(context: Context, override val field: FormField) : MapView(context), FormFieldView {

    init {
        field.view = this
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            resources.displayMetrics.heightPixels / 2
        )
    }

    override fun getBottomMargin(): Int = 0

    override fun getFieldValue(): Any? = null

    override fun setFieldValue(value: Any?) {}

    override fun commit() {}

    override fun refresh() {}

    companion object {
        /** The server type FieldRenderer dispatches to this view. */
        val TYPE_NAME = "mapViewField"

        fun attach(context: Context, root: ViewGroup, field: FormField, index: Int): Boolean {
            val added = FieldRenderer.placeField(context, root, index, TextFieldView(context, field), field)
            FieldRenderer.applyPadding(context, field)
            return added
        }
    }
}
