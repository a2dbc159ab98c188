/*
 * Turns a layout's optional border thickness (dp) and color into a BorderStyle, or returns null if
 * either is missing or would not be visible.
 */
package com.gardafen.members.sdk.data

import android.graphics.Color
import app.ui.DimensionHelper as DensityUtils
import kotlin.math.roundToInt

class BorderStyle(val thickness: Int, val color: Int) {
    companion object {
        @JvmStatic
        fun fromLayoutOrNull(layout: FieldLayout2): BorderStyle? {
            // The dp value is rounded to pixels before the check, e.g. 0.2 dp at density 2 gives
            // 0.4 px, rounds to 0 and returns null.
            val thickness = layout.borderThickness
                ?.let { DensityUtils.dpToPx(it).roundToInt() }
                ?.takeIf { it > 0 }
                ?: return null

            val color = layout.borderColor
                ?.takeIf { Color.alpha(it) != 0 }
                ?: return null

            return BorderStyle(thickness, color)
        }
    }
}
