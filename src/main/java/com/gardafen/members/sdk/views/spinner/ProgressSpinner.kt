/*
 * Draws a circular progress indicator: a faint full-circle track with a coloured arc on top. When
 * progress is -1 the arc has a fixed 90° sweep and spins; otherwise it stays still and its sweep
 * follows progress. The angle animator runs only while spinning is requested and progress is -1,
 * and visibility changes, detachment and progress updates start or cancel it. Thickness changes
 * and every layout recompute the square arc bounds.
 */
package com.gardafen.members.sdk.views.spinner

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import com.gardafen.members.sdk.SdkCore as SdkConfig
import app.ui.DimensionHelper as DensityUtils
import app.ui.withAlpha
import app.viewdelegate.observableView

class ProgressSpinner @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val arcBounds = RectF()

    /**
     * Created on first use; it moves from 0 to 360 degrees once a second at constant speed and
     * writes each value into angle, the start of the drawn arc.
     */
    private val angleAnimator: ValueAnimator by lazy {
        ValueAnimator.ofFloat(0F, 360F).apply {
            duration = 1000
            interpolator = LinearInterpolator()
            repeatMode = ValueAnimator.RESTART
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener { angle = animatedValue as Float }
        }
    }

    var color: Int by observableView(0xFF5B2F91.toInt(), ::updateColor)
    var thickness: Float by observableView(defaultThickness, ::updateThickness)
    private var angle: Float by observableView(-90F)
    private var sweepAngle: Float by observableView(90F)
    /**
     * -1 means spinning; any other value is read as a percent, so progress 25 gives a 90° sweep.
     */
    var progress: Int by observableView(-1, ::updateProgress)
    private var animating = false


    private fun startSpinning() {
        animating = true
        // With a set progress only the flag is recorded, and updateProgress starts the animator
        // once progress returns to -1.
        if (progress == -1) {
            angleAnimator.start()
        }
    }

    private fun stopSpinning() {
        angleAnimator.cancel()
        animating = false
    }

    private fun updateColor(color: Int) {
        // The track uses the same colour at alpha 0x3F/255, about a quarter of full opacity.
        trackPaint.color = color.withAlpha(0x3F / 255f)
        progressPaint.color = color
    }

    private fun updateProgress(progress: Int) {
        if (progress == -1) {
            sweepAngle = 90F
            if (animating && !angleAnimator.isRunning) {
                angleAnimator.start()
            }
        } else {
            sweepAngle = progress * 3.6F
            // Cancelling leaves angle where the spin stopped, so the fixed arc starts from that
            // angle and not from -90.
            if (angleAnimator.isRunning) {
                angleAnimator.cancel()
            }
        }
    }

    private fun updateBounds(thickness: Float) {
        val halfThickness = thickness / 2F

        // The longer side is inset to a centred square, and each edge moves in by half the stroke.
        // For example, 100x60 px with thickness 6 gives an inset of 20 and bounds 23,3 to 77,57.
        when {
            measuredHeight > measuredWidth -> {
                val verticalInset = (measuredHeight - measuredWidth) / 2F
                arcBounds.set(
                    halfThickness,
                    halfThickness + verticalInset,
                    measuredWidth - halfThickness,
                    measuredHeight - verticalInset - halfThickness
                )
            }

            measuredWidth > measuredHeight -> {
                val horizontalInset = (measuredWidth - measuredHeight) / 2F
                arcBounds.set(
                    halfThickness + horizontalInset,
                    halfThickness,
                    measuredWidth - horizontalInset - halfThickness,
                    measuredHeight - halfThickness
                )
            }

            else -> {
                arcBounds.set(
                    halfThickness,
                    halfThickness,
                    measuredWidth - halfThickness,
                    measuredHeight - halfThickness
                )
            }
        }
    }

    private fun updateThickness(thickness: Float) {
        trackPaint.strokeWidth = thickness
        progressPaint.strokeWidth = thickness
        updateBounds(thickness)
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        // Only VISIBLE starts spinning; INVISIBLE and GONE stop it.
        setSpinning(visibility == View.VISIBLE)
    }

    fun setSpinning(spinning: Boolean) {
        if (spinning) {
            startSpinning()
        } else {
            stopSpinning()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopSpinning()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Canvas angles start at 3 o'clock, so -90 starts the full track at the top.
        canvas.drawArc(arcBounds, -90F, 360F, false, trackPaint)
        canvas.drawArc(arcBounds, angle, sweepAngle, false, progressPaint)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Bounds set earlier by thickness changes used the sizes measured at that time, so they
        // are recomputed here.
        updateBounds(thickness)
    }

    fun setColorByFieldColor(fieldColor: String) {
        // Blank, white or clear resets the default colour. Purple picks the other colour when
        // either brand is null or the two differ. Any other value leaves color unchanged.
        if (fieldColor == "white" || fieldColor == "clear" || fieldColor.isEmpty()) {
            color = 0xFF5B2F91.toInt()
        } else if (fieldColor == "purple" &&
            (SdkConfig.brand == null || SdkConfig.defaultBrand == null || SdkConfig.brand != SdkConfig.defaultBrand)
        ) {
            color = 0xFF696B6B.toInt()
        }
    }

    companion object {
        private val defaultThickness = DensityUtils.dpToPx(3F)
    }
}
