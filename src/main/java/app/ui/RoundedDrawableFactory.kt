/*
 * Creates a rounded-rectangle drawable whose radius is given in dp and turned into pixels; it is
 * filled only when a color is given.
 */
package app.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable

object RoundedDrawableFactory {
    fun create(context: Context, radius: Float, color: Int?): Drawable {
        return GradientDrawable().apply {
            cornerRadius = DimensionHelper.dpToPx(context, radius).toFloat()
            color?.let { setColor(it) }
        }
    }
}
