package app.ui

import android.content.Context
import kotlin.math.roundToInt

object DimensionHelper {

    @JvmStatic
    fun getPixelOffset(context: Context, dimenId: Int) = context.resources.getDimensionPixelOffset(dimenId)

    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Int {
        // Rounds to the nearest pixel. For example, 1.3dp at density 1.5 is 1.95, which becomes 2.
        return (dp * context.resources.displayMetrics.density).roundToInt()
    }
}
