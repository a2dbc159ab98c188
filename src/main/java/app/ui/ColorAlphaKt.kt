/*
 * Adds an alpha setter to packed colour ints; the fraction is scaled by 255 and truncated, so
 * 0.35f gives alpha 89.
 */
package app.ui

import androidx.core.graphics.ColorUtils

fun Int.withAlpha(alpha: Float): Int {
    return ColorUtils.setAlphaComponent(this, (alpha * 255).toInt())
}
