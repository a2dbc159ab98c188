/*
 * Applies each non-null typography setting of a FieldLayout2 to a TextView, or to a CtaView's
 * label: typeface, text size, gravity, letter spacing and line height. When the layout gives a
 * maximum size, the user's font scale is capped so the text never exceeds that maximum.
 */
package app.typography

import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import app.ui.DimensionHelper as DensityUtils
import com.gardafen.members.sdk.data.FieldLayout2
import com.gardafen.members.sdk.views.CtaView
import kotlin.math.roundToInt

/**
 * Applies the typography of a [FieldLayout2] to the provided fieldView,
 * or to the label of a [CtaView]. Other views are left unchanged.
 */
object TextStyler {
    @JvmStatic
    fun apply(fieldView: View, layout: FieldLayout2) {
        // Any other view type returns before any setting is read.
        val view = when (fieldView) {
            is TextView -> fieldView
            is CtaView -> fieldView.label
            else -> {
                return
            }
        }

        layout.font?.let { view.typeface = it.typeface }
        layout.fontSize?.toFloat()?.also { rawFontSize ->
            val fontSizeMax = layout.fontSizeMax
            if (fontSizeMax != null) {
                // The user's font scale is capped so the text grows to at most fontSizeMax
                val boundedMax = if (fontSizeMax.toFloat() < rawFontSize) rawFontSize else fontSizeMax.toFloat()
                val displayMetrics = view.context.resources.displayMetrics
                val maxRatio = boundedMax / rawFontSize
                val scale = displayMetrics.scaledDensity / displayMetrics.density
                view.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    rawFontSize * displayMetrics.density * if (scale > maxRatio) maxRatio else scale
                )
            } else {
                // With no maximum, SP units apply the user's full font scale.
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, rawFontSize)
            }
        }
        layout.textAlign?.also {
            when (it) {
                TextAlignment2.LEFT -> view.gravity = Gravity.LEFT
                TextAlignment2.CENTER -> view.gravity = Gravity.CENTER
                TextAlignment2.RIGHT -> view.gravity = Gravity.RIGHT
                else -> {}
            }
        }
        layout.letterSpacing?.also { view.letterSpacing = it.toFloat() }
        layout.lineHeight?.also {
            // The line height is given in dp and converted to whole pixels.
            TextViewCompat.setLineHeight(view, DensityUtils.dpToPx(it.toFloat()).roundToInt())
        }
    }
}
