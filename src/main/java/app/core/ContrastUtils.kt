package app.core

import android.graphics.Color
import androidx.core.graphics.ColorUtils

/**
 * Picks a colour that stands out against another: black on light colours, white on dark ones.
 */
object ContrastUtils {

    @JvmStatic
    fun contrastColor(bgColor: Int): Int {
        // Black text reads better than white once its contrast ratio against the background exceeds white's.
        val l = ColorUtils.calculateLuminance(bgColor)
        return if ((l + 0.05) / 0.05 > 1.05 / (l + 0.05)) Color.BLACK else Color.WHITE
    }
}
