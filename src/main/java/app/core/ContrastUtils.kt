package app.core

import android.graphics.Color
import androidx.core.graphics.ColorUtils

/**
 * Picks a colour that stands out against another: black on light colours, white on dark ones.
 */
object ContrastUtils {

    @JvmStatic
    fun contrastColor(bgColor: Int): Int {
        // Black text reads better than white once the luminance passes the middle of the scale.
        return if (ColorUtils.calculateLuminance(bgColor) > 0.5) Color.BLACK else Color.WHITE
    }
}
