/*
 * Bundles the stroke thickness, corner radius and background and stroke colors for each visual
 * state of a component; defaultStyle supplies one fixed set.
 */
package app.ui

import app.ui.DimensionHelper as DensityUtils
import app.typography.Spacing

data class PulseComponentStyle(
    val thickness: Int,
    val radius: Float,
    val defaultBackgroundColor: Int,
    val defaultStrokeColor: Int,
    val focusedBackgroundColor: Int,
    val focusedStrokeColor: Int,
    val warningBackgroundColor: Int,
    val warningStrokeColor: Int,
    val errorBackgroundColor: Int,
    val errorStrokeColor: Int,
    val lockedBackgroundColor: Int,
    val lockedStrokeColor: Int,
    val disabledBackgroundColor: Int,
    val disabledStrokeColor: Int
) {
    companion object {
        /**
         * Thickness is 1dp converted with the system density, not a per-context one. The default,
         * locked and disabled states share one stroke color, and the default, focused, warning and
         * error states share one background.
         */
        fun defaultStyle() = PulseComponentStyle(
            thickness = DensityUtils.dpToPx(1),
            radius = Spacing.smallSpacing,
            defaultBackgroundColor = -1,
            defaultStrokeColor = -7236717,
            focusedBackgroundColor = -1,
            focusedStrokeColor = -16752388,
            warningBackgroundColor = -1,
            warningStrokeColor = -5605883,
            errorBackgroundColor = -1,
            errorStrokeColor = -3591910,
            lockedBackgroundColor = -525831,
            lockedStrokeColor = -7236717,
            disabledBackgroundColor = -1709848,
            disabledStrokeColor = -7236717
        )
    }
}
