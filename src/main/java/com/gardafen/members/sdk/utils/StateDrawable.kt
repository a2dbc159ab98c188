package com.gardafen.members.sdk.utils

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import app.resources.StateAttrs

/**
 * A rounded background with one style (fill, border, corner) per view state. Styles may be set in
 * any order: the state that wins is the first set one of disabled, error, pressed, selected,
 * focused, and else the default.
 */
class StateDrawable : Drawable() {

    enum class State {
        DEFAULT,
        FOCUSED,
        PRESSED,
        SELECTED,
        DISABLED,
        ERROR
    }

    data class StateDrawableStyle(
        val color: Int,
        val borderColor: Int,
        val borderWidth: Float,
        val cornerRadius: Float
    )

    private val shapes = HashMap<State, GradientDrawable>()
    private var current: State = State.DEFAULT

    fun setStyle(state: State, style: StateDrawableStyle) {
        shapes[state] = GradientDrawable().apply {
            setColor(style.color)
            cornerRadius = style.cornerRadius
            setStroke(style.borderWidth.toInt(), style.borderColor)
            bounds = this@StateDrawable.bounds
        }
        onStateChange(getState())
        invalidateSelf()
    }

    override fun isStateful(): Boolean = true

    override fun onStateChange(stateSet: IntArray): Boolean {
        val has = { attr: Int -> stateSet.contains(attr) }
        val next = when {
            !has(android.R.attr.state_enabled) && State.DISABLED in shapes -> State.DISABLED
            has(StateAttrs.state_has_error) && State.ERROR in shapes -> State.ERROR
            has(android.R.attr.state_pressed) && State.PRESSED in shapes -> State.PRESSED
            has(android.R.attr.state_selected) && State.SELECTED in shapes -> State.SELECTED
            has(android.R.attr.state_focused) && State.FOCUSED in shapes -> State.FOCUSED
            else -> State.DEFAULT
        }
        if (next == current) return false
        current = next
        invalidateSelf()
        stateListener?.invoke(next, 1f)
        return true
    }

    override fun onBoundsChange(bounds: Rect) {
        shapes.values.forEach { it.bounds = bounds }
    }

    override fun draw(canvas: Canvas) {
        shapes[current]?.draw(canvas)
    }

    override fun setAlpha(alpha: Int) {
        shapes.values.forEach { it.alpha = alpha }
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        shapes.values.forEach { it.colorFilter = colorFilter }
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    private var stateListener: ((State, Float) -> Unit)? = null

    /** Called with the new state, and 1f (the change is done), whenever the drawn state changes. */
    fun addStateListener(listener: (State, Float) -> Unit) {
        stateListener = listener
    }
}
