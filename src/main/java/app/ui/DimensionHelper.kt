/*
 * Converts dp and sp values to pixels, using a given context's display density or, without a
 * context, the system display metrics.
 */
package app.ui

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue
import kotlin.math.roundToInt

object DimensionHelper {

    @JvmStatic
    fun getPixelOffset(context: Context, dimenId: Int) = context.resources.getDimensionPixelOffset(dimenId)

    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Int {
        // Rounds to the nearest pixel: at density 2.75, 3dp gives 8.25 and becomes 8.
        return (dp * context.resources.displayMetrics.density).roundToInt()
    }

    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = dpToPx(context, dp.toFloat())

    // Without a context the conversions below use the system display metrics.

    @JvmStatic
    fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).roundToInt()

    /**
     * Unlike the Int overload, this returns an unrounded Float.
     */
    @JvmStatic
    fun dpToPx(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density

    /**
     * Goes through TypedValue so the user's font scale applies on top of density.
     */
    @JvmStatic
    fun spToPx(sp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().displayMetrics)

    @JvmStatic
    fun spToPx(sp: Int): Int = spToPx(sp.toFloat()).roundToInt()
}
