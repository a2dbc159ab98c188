/*
 * Describes a text style by font, size and optional line height, and builds one from field layout
 * data when that data is complete.
 */
package app.typography

import com.gardafen.members.sdk.data.FieldLayout2
import kotlin.math.roundToInt

data class TextTypography(
    val font: FontFamily,
    val textSize: Float,
    val lineHeight: Int?
) {
    companion object {
        fun fromData(layout: FieldLayout2?) : TextTypography? {
            if (layout == null) {
                return null
            }

            // A missing font or size returns null. Line height is optional and is rounded, so 23.6
            // becomes 24.
            return TextTypography(
                font = layout.font ?: return null,
                textSize = layout.fontSize ?: return null,
                lineHeight = layout.lineHeight?.roundToInt()
            )
        }
    }
}
