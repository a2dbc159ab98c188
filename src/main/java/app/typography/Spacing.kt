/*
 * Common padding and spacing, both 8 dp converted to pixels when the object is first used.
 */
package app.typography

import app.ui.DimensionHelper.dpToPx

object Spacing {
    val smallPadding = dpToPx(8f)
    val smallSpacing = dpToPx(8f)
}
