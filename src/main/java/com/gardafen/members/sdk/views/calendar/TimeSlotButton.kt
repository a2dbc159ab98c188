/*
 * Implements a text view used as a time slot button, with centered label typography and a rounded,
 * bordered background that changes with state. The background drawable reports state changes to
 * updateTextColorToState, which blends the text color toward the color for that state, so the
 * fill, border and text change together.
 */
package com.gardafen.members.sdk.views.calendar

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import app.ui.DimensionHelper as DensityUtils
import app.forms.applyTypography
import app.typography.LabelStyles
import com.gardafen.members.sdk.utils.StateDrawable as AnimationViewStateListDrawable
import app.ui.ColorUtils

open class TimeSlotButton(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    init {
        // Apply base styling
        applyTypography(LabelStyles.labelMedium)
        gravity = Gravity.CENTER

        // Attach state-dependent background
        bindStateColors()
    }

    private fun createStateDrawable(): AnimationViewStateListDrawable {
        // All four states derive from this base style; border width and corner radius are
        // converted from dp to pixels.
        val baseStyle = AnimationViewStateListDrawable.StateDrawableStyle(
            color = Color.WHITE,
            borderColor = 0xFFE5E8E8.toInt(),
            borderWidth = DensityUtils.dpToPx(1f).toFloat(),
            cornerRadius = DensityUtils.dpToPx(4f).toFloat()
        )

        return AnimationViewStateListDrawable().apply{
            setStyle(AnimationViewStateListDrawable.State.DEFAULT, baseStyle)
            // Pressed and error change only the border color, while selected changes both the fill
            // and the border.
            setStyle(AnimationViewStateListDrawable.State.PRESSED,
                baseStyle.copy(borderColor = 0xFF0060FC.toInt())
            )
            setStyle(AnimationViewStateListDrawable.State.ERROR,
                baseStyle.copy(borderColor = 0xFFC9311A.toInt())
            )
            setStyle(AnimationViewStateListDrawable.State.SELECTED, baseStyle.copy(
                color = 0xFFE2F3FF.toInt(),
                borderColor = 0xFF0060FC.toInt()
            ))
        }
    }

    private fun bindStateColors() {
        val root = createStateDrawable()

        // Registering this listener is what keeps the text color in step with the background's
        // state changes.
        root.addStateListener(::updateTextColorToState)

        background = root
    }

    // blends the text color towards the color of the given state
    protected open fun updateTextColorToState(state: AnimationViewStateListDrawable.State, fraction: Float) {
        val currentColor = currentTextColor
        // Selected and pressed share one target color; every other state, error included, uses the
        // default text color.
        val targetColor = when (state) {
            AnimationViewStateListDrawable.State.SELECTED,
            AnimationViewStateListDrawable.State.PRESSED -> 0xFF0060FC.toInt()

            else -> 0xFF565757.toInt()
        }
        if (currentColor != targetColor) {
            // The start color is read again on each call, so over a sequence of fractions the
            // blend starts from the color already reached; when the color already matches the
            // target, no update is made.
            setTextColor(ColorUtils.blendColors(currentColor, targetColor, fraction))
        }
    }
}
