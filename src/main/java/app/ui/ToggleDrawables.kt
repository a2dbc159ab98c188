/*
 * Builds the background and text colors for a toggle that marks selection with a bottom strip and
 * focus with a rounded fill. createToggleDrawable combines the two private builders into a state
 * list, and createToggleColorStateList gives the matching text colors.
 */
package app.ui

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import app.ui.DimensionHelper as DensityUtils

fun createToggleDrawable(layerColor: Int, cornerColor: Int): Drawable {
    val layerBackground = createLayerBackground(layerColor)
    val cornerBackground = createCornerBackground(cornerColor)

    val focusedBackground = LayerDrawable(arrayOf(cornerBackground, layerBackground))

    // Entries match in order, so the selected-and-focused pair must come first or a focused
    // selected toggle would show only the strip; other states get no entry.
    return StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_selected, android.R.attr.state_focused), focusedBackground)
        addState(intArrayOf(android.R.attr.state_selected), layerBackground)
        addState(intArrayOf(android.R.attr.state_focused), cornerBackground)
    }
}

fun createToggleColorStateList(): ColorStateList =
    ColorStateList(
        arrayOf(
            intArrayOf(android.R.attr.state_selected),
            intArrayOf(android.R.attr.state_focused),
            intArrayOf()
        ),
        intArrayOf(-15197927, -16752388, -11118761)
    )

private fun createCornerBackground(color: Int): Drawable {
    return GradientDrawable().apply {
        setColor(color)
        cornerRadius = DensityUtils.dpToPx(4f)
    }
}

private fun createLayerBackground(color: Int): Drawable {
    val layers = arrayOf<Drawable>(
        GradientDrawable().apply {
            setColor(color)
        }
    )

    return LayerDrawable(layers).apply {
        // The single layer is 4dp tall and pinned to the bottom, drawing a strip along the lower
        // edge.
        setLayerHeight(0, DensityUtils.dpToPx(4))
        setLayerGravity(0, Gravity.BOTTOM)
    }
}
