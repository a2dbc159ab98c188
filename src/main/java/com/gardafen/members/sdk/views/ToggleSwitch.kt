/*
 * Custom-drawn on/off switch made of a rounded track with a border, a checkmark path and a
 * circular thumb, all painted in onDraw from four Paints. The checked state lives in _isChecked,
 * whose observer announces the new state and calls the listener. setChecked then animates a
 * fraction that applyFraction turns into a thumb position and interpolated colors. A click toggles
 * the switch, dragging moves the thumb directly, and releasing snaps it to the nearer side. Thumb
 * bounds and the checkmark path depend on the measured height, so they are rebuilt in
 * onSizeChanged.
 */
package com.gardafen.members.sdk.views

import com.gardafen.members.sdk.SdkCore
import app.accessibility.SwitchAccessibility
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.Checkable
import androidx.core.view.ViewCompat
import app.ui.DimensionHelper.dpToPx
import app.ui.DimensionHelper.dpToPx as dpToPxInt
import kotlin.properties.Delegates
import app.resources.Styleable

internal class ToggleSwitch(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), Checkable {

    companion object

    /**
     * Fixed drawing size. The track, the border and the thumb range use these values whatever
     * width is measured.
     */
    private val defaultW = dpToPxInt(60)
    private val defaultH = dpToPxInt(32)
    private val borderWidth = dpToPx(1f)
    private val cornerRadius = dpToPx(16f)

    private val checkedTrackColor = 0xFF46944B.toInt()
    private val uncheckedTrackColor = 0xFFFFFFFF.toInt()
    private val disabledCheckedTrackColor = 0x6646944B
    private val disabledUncheckedTrackColor = 0xFFE5E8E8.toInt()

    private val uncheckedBorderColor = 0xFF919393.toInt()
    private val disabledBorderColor = 0xFFB1B3B3.toInt()
    private val focusedBorderColor = 0xFF0060FC.toInt()

    private val checkedThumbColor = 0xFFFFFFFF.toInt()
    private val uncheckedThumbColor = 0xFFB1B3B3.toInt()

    private val paintTrack = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rectTrack = RectF()

    private val paintBorder = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rectBorder = RectF()

    private val paintThumb = Paint(Paint.ANTI_ALIAS_FLAG)
    private val thumbMargin = dpToPxInt(4)
    private val thumbRadius = dpToPx(12f)

    private val sizeCheckmark = dpToPxInt(16)
    private val checkmarkColor = 0xFF2C632F.toInt()
    private val checkmarkColorDisabled = 0x662C632F
    private val paintCheckmark = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pathCheckmark = Path()

    /**
     * Thumb-center range along x. Both are set in updateThumbBounds, so they stay 0 until the
     * first size change.
     */
    private var minX = 0f
    private var maxX = 0f
    private var thumbX = 0f
    private var thumbY = 0f
    /**
     * isTouchingThumb is set on ACTION_DOWN. isDragging becomes true only once a touch that began
     * on the thumb moves past the thumb's edge.
     */
    private var isTouchingThumb = false
    private var isDragging = false

    private var checkedChangeListener: OnCheckedChangeListener? = null

    /**
     * Runs on each change made through setChecked. The announcement reads isChecked, which already
     * returns newValue at this point.
     */
    private var _isChecked: Boolean by Delegates.observable(false) { _, _, newValue ->
            announceForAccessibility(if (isChecked) SdkCore.sdkHelper.getLocalizedString("selected") else SdkCore.sdkHelper.getLocalizedString("not selected"))
            checkedChangeListener?.onCheckedChanged(this, newValue) }

    private var animator: ValueAnimator = ValueAnimator()
    private val argbEvaluator = ArgbEvaluator()

    private val animatorUpdateListener = ValueAnimator.AnimatorUpdateListener {
        applyFraction(it.animatedValue as Float)
        invalidate()
    }

    init {
        readAttributes(attrs, defStyleAttr)
        updatePaints()
        initRects()
        // This is only the default 0-to-1 range; setChecked and touch release replace the values
        // before each start.
        animator.setFloatValues(0f, 1f)
        animator.duration = 250
        animator.addUpdateListener(animatorUpdateListener)
        isClickable = true
        ViewCompat.setAccessibilityDelegate(this, SwitchAccessibility(this))
    }

    /**
     * Runs during init. A checked attribute goes through setChecked and so starts the animation.
     * The attribute array is recycled even if reading fails.
     */
    private fun readAttributes(attrs: AttributeSet?, defStyleAttr: Int) {
        context.theme.obtainStyledAttributes(attrs, Styleable.toggleSwitch, defStyleAttr, 0) .apply {
            try {
                isEnabled = getBoolean(Styleable.toggleSwitchEnabled, true)
                isChecked = getBoolean(Styleable.toggleSwitchChecked, false)
            } finally { recycle() }
        }
    }

    private fun updatePaints() {
        paintTrack.color = getTrackColor()
        paintTrack.style = Paint.Style.FILL

        paintBorder.color = getBorderColor()
        paintBorder.alpha = if (isChecked()) 0 else toAlpha(1f)
        paintBorder.style = Paint.Style.STROKE
        paintBorder.strokeWidth = borderWidth

        paintThumb.color = getThumbColor()
        paintThumb.style = Paint.Style.FILL

        paintCheckmark.color = getCheckColor()
        paintCheckmark.style = Paint.Style.STROKE
        paintCheckmark.strokeWidth = dpToPx(2f)
    }

    private fun initRects() {
        rectTrack.set(0f, 0f, defaultW.toFloat(), defaultH.toFloat())
        rectBorder.set(borderWidth, borderWidth, defaultW - borderWidth, defaultH - borderWidth)
    }

    private fun updateThumbBounds() {
        // With the default 60dp width, 1dp border, 4dp margin and 12dp radius, the thumb center
        // runs from 17dp to 43dp.
        maxX = defaultW.toFloat() - borderWidth - thumbMargin - thumbRadius
        minX = borderWidth + thumbMargin + thumbRadius
        thumbX = if (isChecked) maxX else minX
        thumbY = (measuredHeight / 2).toFloat()
    }

    /**
     * The checkmark starts 8dp in, at the vertical center. It goes one third of 16dp down-right,
     * then the remaining two thirds up-right, giving a short stroke followed by a longer one.
     */
    private fun initCheckPath() {
        val x = dpToPx(8f)
        val segmentWidth = sizeCheckmark / 3f
        val segmentHeight = sizeCheckmark - segmentWidth
        val y = measuredHeight / 2f
        pathCheckmark.reset()
        pathCheckmark.moveTo(x, y)
        pathCheckmark.rLineTo(segmentWidth, segmentWidth)
        pathCheckmark.rLineTo(segmentHeight, -segmentHeight)
    }

    private fun getTrackColor(): Int {
        return when {
            isChecked() && isEnabled -> checkedTrackColor
            isChecked() && !isEnabled -> disabledCheckedTrackColor
            !isChecked() && isEnabled -> uncheckedTrackColor
            else -> disabledUncheckedTrackColor
        }
    }

    private fun getThumbColor(): Int {
        return if (isChecked()) checkedThumbColor else uncheckedThumbColor
    }

    private fun getBorderColor(): Int {
        return when {
            isFocused -> focusedBorderColor
            // Focus outranks every other state. A checked, disabled switch gets a fully
            // transparent border color.
            isChecked() && !isEnabled -> 0
            isEnabled -> uncheckedBorderColor
            else -> disabledBorderColor
        }
    }

    private fun getCheckColor(): Int {
        return if (isEnabled) checkmarkColor else checkmarkColorDisabled
    }

    private fun applyFraction(fraction: Float) {
        // Fraction 0 puts the thumb at minX and 1 puts it at maxX. With the default bounds, 0.5
        // gives 30dp.
        thumbX = minX + (maxX - minX) * fraction

        paintTrack.color = if (isEnabled) argbEvaluator.evaluate(fraction, uncheckedTrackColor, checkedTrackColor) as Int
        else argbEvaluator.evaluate(fraction, disabledUncheckedTrackColor, disabledCheckedTrackColor) as Int

        paintThumb.color = argbEvaluator.evaluate(
                fraction, uncheckedThumbColor,
                checkedThumbColor) as Int
        paintBorder.color = getBorderColor()
        // Scales the check color's own alpha by the fraction. With the enabled color's alpha of
        // 255 and a fraction of 0.5, this gives 127*255/255 = 127.
        paintCheckmark.alpha = toAlpha(fraction) * (getCheckColor() ushr 24) / 255
        // The border fades out as the switch turns on, unless the switch is focused.
        paintBorder.alpha = toAlpha(if (isFocused) 1f else 1 - fraction)
    }

    private fun startAnimation() {
        if (animator.isRunning) animator.cancel()
        animator.start()
    }

    override fun isChecked(): Boolean {
        return _isChecked
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        canvas.drawRoundRect(rectTrack, cornerRadius, cornerRadius, paintTrack)
        canvas.drawRoundRect(rectBorder, cornerRadius, cornerRadius, paintBorder)

        canvas.drawPath(pathCheckmark, paintCheckmark)
        canvas.drawCircle(thumbX, thumbY, thumbRadius, paintThumb)
    }

    private fun positionToFraction(x: Float): Float {
        // Maps an x position onto 0..1 across the thumb range. Positions outside the range clamp
        // to the ends.
        return ((x - minX) / (maxX - minX)).coerceIn(0f, 1f)
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        setHighlighted(gainFocus)
    }

    private fun setHighlighted(highlight: Boolean) {
        paintBorder.color = if (highlight) focusedBorderColor else uncheckedBorderColor
        // Only the border color changes here. Alpha still follows the checked state, and the view
        // is not invalidated.
        paintBorder.alpha = if (isChecked()) 0 else toAlpha(1f)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        // AT_MOST caps the requested size at the default 60x32dp. UNSPECIFIED uses the default,
        // and EXACTLY takes the parent's size.
        val width = when (MeasureSpec.getMode(widthMeasureSpec)) {
            MeasureSpec.UNSPECIFIED -> defaultW
            MeasureSpec.EXACTLY -> widthSize
            else -> widthSize.coerceAtMost(defaultW)
        }
        val height = when (MeasureSpec.getMode(heightMeasureSpec)) {
            MeasureSpec.UNSPECIFIED -> defaultH
            MeasureSpec.EXACTLY -> heightSize
            else -> heightSize.coerceAtMost(defaultH)
        }

        setMeasuredDimension(width, height)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // thumbY and the checkmark path depend on the measured height, so they must be recomputed
        // after every size change.
        updateThumbBounds()
        initCheckPath()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        val touchX = event.x
        when (event.action) {
            // A touch counts as on the thumb when its x lies within one radius of the thumb
            // center. The y position is not checked.
            MotionEvent.ACTION_DOWN -> isTouchingThumb = touchX <= thumbX + thumbRadius && touchX >= thumbX - thumbRadius
            MotionEvent.ACTION_MOVE -> {
                // Dragging starts only after a thumb touch leaves the thumb's horizontal span, and
                // it stays on until release.
                isDragging = if (isTouchingThumb) {
                    if (isDragging) true
                    else touchX > thumbX + thumbRadius || touchX < thumbX - thumbRadius
                } else false
                if (isDragging) {
                    // Keeps a scrolling parent from taking over the gesture while the thumb is
                    // being dragged.
                    parent.requestDisallowInterceptTouchEvent(true)
                    // Offset by the thumb radius unless the thumb already sits at that end
                    val x = when {
                        touchX > thumbX && thumbX != maxX -> touchX - thumbRadius
                        touchX < thumbX && thumbX != minX -> touchX + thumbRadius
                        else -> touchX
                    }

                    applyFraction(positionToFraction(x))
                    invalidate()
                }
            }
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_UP -> {
                // A release without a drag falls through to the normal view handling, which
                // performs the click and so toggles the switch.
                if (!isDragging) return super.onTouchEvent(event)
                val currentFraction = positionToFraction(thumbX)
                // Snaps to the nearer side: released at fraction 0.6, the switch ends checked and
                // animates from 0.6 to 1. setChecked may already have started a full-range
                // animation; the next lines replace it with one that starts at the current
                // fraction.
                isChecked = currentFraction >= 0.5f
                val desiredFraction = if (isChecked()) 1f else 0f
                animator.setFloatValues(currentFraction, desiredFraction)
                startAnimation()
                isDragging = false
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean {
        toggle()
        // After a click the border drops the focus color and shows only while the switch is
        // unchecked.
        paintBorder.color = uncheckedBorderColor
        paintBorder.alpha = if (isChecked()) 0 else 255
        invalidate()
        return super.performClick()
    }

    override fun toggle() {
        isChecked = !isChecked()
    }

    override fun setChecked(newChecked: Boolean) {
        // A call with the current value does nothing: there is no announcement, no listener call
        // and no animation.
        if (_isChecked != newChecked) {
            _isChecked = newChecked
            if (isChecked()) animator.setFloatValues(0f, 1f)
            else animator.setFloatValues(1f, 0f)
            startAnimation()
        }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Paint colors depend on the enabled state, so they are recomputed for the new value.
        updatePaints()
        invalidate()
    }

    private fun toAlpha(value: Float): Int {
        val clampedFraction = value.coerceIn(0f, 1f)
        return (clampedFraction * 255).toInt()
    }

    fun setOnCheckedChangeListener(listener: OnCheckedChangeListener) {
        checkedChangeListener = listener
    }

    fun interface OnCheckedChangeListener {
        fun onCheckedChanged(view: ToggleSwitch, isChecked: Boolean)
    }
}
