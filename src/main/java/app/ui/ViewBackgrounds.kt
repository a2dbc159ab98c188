/*
 * Extensions that give a view's background a focused-state look and that search the parent chain.
 * applyBackground picks a focus color by background type and wraps the old background with
 * createFocusDrawable. The two finders climb parents until a class or id matches.
 */
package app.ui

import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import androidx.annotation.IdRes
import androidx.core.content.res.ResourcesCompat
import app.resources.ColorRes
import app.resources.Drawables

/**
 * A null background gets a resource drawable. A ColorDrawable gets its contrast color and a
 * GradientDrawable the focus_highlight color as the focused look. A StateListDrawable is wrapped
 * only when none of its states handle focus. Other drawable types are left unchanged.
 */
fun View.applyBackground() {
    val currentBackground = background
    when (currentBackground) {
        null -> { setBackgroundResource(Drawables.focusable_background) }
        is ColorDrawable -> {
            val concrastColor = ColorUtils.contrastColor(currentBackground.color)
            val focusColorDrawable = ColorDrawable(concrastColor)
            background = createFocusDrawable(currentBackground, focusColorDrawable)
        }
        is GradientDrawable -> {
            val focusColorDrawable = ResourcesCompat.getColor(resources, ColorRes.focus_highlight, null)
                    .let { ColorDrawable(it) }
            background = createFocusDrawable(currentBackground, focusColorDrawable)
        }
        is StateListDrawable -> {
            // Checks each of the drawable's state sets for state_focused, so any existing focus
            // styling is kept.
            if ((0 until currentBackground.stateCount).none { currentBackground.getStateSet(it).contains(android.R.attr.state_focused) }) {
                val color = ResourcesCompat.getColor(resources, ColorRes.focus_highlight, null)
                val secondStateDrawable = ColorDrawable(color)
                background = createFocusDrawable(currentBackground, secondStateDrawable)
            }
        }
    }
}

/**
 * Focused state maps to contrastColor and every other state to initialColor.
 */
fun createFocusColorStateList(initialColor: Int, contrastColor: Int) =
        ColorStateList(
                arrayOf(
                        intArrayOf(android.R.attr.state_focused),
                        intArrayOf()
                ),
                intArrayOf(
                        contrastColor,
                        initialColor
                )
        )

/**
 * The focused entry comes first because the first match wins; the empty set catches all other
 * states.
 */
fun createFocusDrawable(regular: Drawable, focused: Drawable): Drawable =
        StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), focused)
            addState(intArrayOf(), regular)
        }

/**
 * Returns the nearest ancestor that is an instance of parentClass, or null when the chain ends
 * without one.
 */
@Suppress("UNCHECKED_CAST")
fun <T : ViewParent> View.findParentOfType(parentClass: Class<T>): T? {

    var parentView = parent

    while (parentView != null && !parentClass.isInstance(parentView)) {
        parentView = parentView.parent
    }

    return parentView as? T
}

/**
 * Stops at the first ancestor whose id matches, at a parent that is not a ViewGroup (null), or
 * after maxIterations steps. In the last case it returns the current ancestor even if its id
 * differs. Example: with maxIterations 1 and a non-matching parent, it returns the grandparent.
 */
fun View.findParentGroup(@IdRes parentId: Int, maxIterations:Int = Int.MAX_VALUE): ViewGroup? {
    var parentView: ViewGroup? = parent as? ViewGroup
    var iterations = 0
    while (iterations < maxIterations && parentView != null && parentView.id != parentId) {
        parentView = parentView.parent as? ViewGroup
        iterations++
    }
    return parentView
}
