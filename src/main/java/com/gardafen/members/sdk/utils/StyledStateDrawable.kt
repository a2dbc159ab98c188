/*
 * Builds a StateListDrawable with one rounded, stroked shape for each of six states, coloured from
 * a PulseComponentStyle. build creates all the shapes and registers them. applyState then chooses
 * the shape shown by setting the matching state array. StateListDrawable draws the first
 * registered entry whose attributes all match, so the order of registration decides which shape
 * wins.
 */
package com.gardafen.members.sdk.utils

import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import app.resources.StateAttrs
import app.ui.PulseComponentStyle

class StyledStateDrawable : StateListDrawable() {
    /**
     * Each state carries at most one attribute; DEFAULT's empty array matches any state set.
     */
    enum class DrawableState(val states: IntArray) {
        DEFAULT(intArrayOf()),
        FOCUSED(intArrayOf(StateAttrs.state_focused)),
        DISABLED(intArrayOf(StateAttrs.state_disabled)),
        WARNING(intArrayOf(StateAttrs.state_has_warning)),
        ERROR(intArrayOf(StateAttrs.state_has_error)),
        LOCKED(intArrayOf(StateAttrs.state_has_lock));

        companion object
    }

    /**
     * Every branch passes the chosen value's own array. setState replaces the whole state set, so
     * only the chosen state is active afterwards.
     */
    fun applyState(value: DrawableState) {
        when (value) {
            DrawableState.DEFAULT -> setState(DrawableState.DEFAULT.states)
            DrawableState.FOCUSED -> setState(DrawableState.FOCUSED.states)
            DrawableState.DISABLED -> setState(DrawableState.DISABLED.states)
            DrawableState.WARNING -> setState(DrawableState.WARNING.states)
            DrawableState.ERROR -> setState(DrawableState.ERROR.states)
            DrawableState.LOCKED -> setState(DrawableState.LOCKED.states)
        }
    }

    companion object {
        private fun createShape(
            backgroundColor: Int, strokeColor: Int, strokeThickness: Int, radius: Float
        ): GradientDrawable {
            val shape = GradientDrawable()
            shape.setColor(backgroundColor)
            // A radius of zero or less leaves the corners square.
            if (radius > 0f) {
                shape.cornerRadius = radius
            }
            shape.setStroke(strokeThickness, strokeColor)
            return shape
        }

        fun build(style: PulseComponentStyle = PulseComponentStyle.defaultStyle()): StyledStateDrawable {
            val stateDrawable = StyledStateDrawable()

            // All six shapes share the style's thickness and radius; only the background and
            // stroke colours differ between states.
            val defaultShape = createShape(
                style.defaultBackgroundColor,
                style.defaultStrokeColor,
                style.thickness,
                style.radius
            )
            val focusedShape = createShape(
                style.focusedBackgroundColor,
                style.focusedStrokeColor,
                style.thickness,
                style.radius
            )
            val warningShape = createShape(
                style.warningBackgroundColor,
                style.warningStrokeColor,
                style.thickness,
                style.radius
            )
            val errorShape = createShape(
                style.errorBackgroundColor,
                style.errorStrokeColor,
                style.thickness,
                style.radius
            )
            val lockedShape = createShape(
                style.lockedBackgroundColor,
                style.lockedStrokeColor,
                style.thickness,
                style.radius
            )
            val disabledShape = createShape(
                style.disabledBackgroundColor,
                style.disabledStrokeColor,
                style.thickness,
                style.radius
            )

            // DEFAULT is added last because its empty array matches everything, and placed earlier
            // it would hide every later entry. Example: with state_has_error set, the WARNING
            // entry fails, ERROR matches and errorShape is drawn. A set holding both error and
            // focused would also draw errorShape, because ERROR is added before FOCUSED.
            stateDrawable.addState(DrawableState.WARNING.states, warningShape)
            stateDrawable.addState(DrawableState.ERROR.states, errorShape)
            stateDrawable.addState(DrawableState.LOCKED.states, lockedShape)
            stateDrawable.addState(DrawableState.FOCUSED.states, focusedShape)
            stateDrawable.addState(DrawableState.DISABLED.states, disabledShape)
            stateDrawable.addState(DrawableState.DEFAULT.states, defaultShape)

            return stateDrawable
        }
    }
}
