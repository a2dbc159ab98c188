/*
 * Converts a text style into an SDK TextStyle, scaling its size from sp to pixels; line height is
 * dropped.
 */
package app.typography

import app.ui.DimensionHelper.spToPx
import com.gardafen.members.sdk.data.TextStyle

fun TextTypography.toTypographyData(): TextStyle {
    return TextStyle(font.typeface, spToPx(textSize))
}
