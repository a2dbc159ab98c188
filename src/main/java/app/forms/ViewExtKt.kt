/*
 * Clips views to a centered circle or a rounded rectangle, and extends drawable state arrays with
 * a field status or pressed state. It stores a tag list and a flagged marker on views under ids
 * from Ids, converts dp padding and radius to pixels, and reads a view's visible rect.
 */
package app.forms

import android.graphics.Outline
import android.graphics.Point
import android.graphics.Rect
import android.view.View
import android.view.ViewOutlineProvider
import app.resources.Ids
import app.resources.StateAttrs
import app.ui.DimensionHelper
import com.gardafen.members.sdk.data.FieldLayout2
import com.gardafen.members.sdk.utils.StyledStateDrawable
import com.gardafen.members.sdk.views.Padding
import com.gardafen.members.sdk.views.form.text.field.container.FieldContainer.FieldStatus

@JvmField
val AUTO_ROUND_OUTLINE = object : ViewOutlineProvider() {
    override fun getOutline(view: View?, outline: Outline?) {
        view ?: return
        val w = view.width
        val h = view.height
        // Clips to a circle centered in the view, sized by its shorter side
        when {
            // Example: a 100×60 view gives an inset of 20, so the outline spans x 20..80 with
            // radius 30, a centered 60px circle.
            w > h -> ((w - h)/2).let { outline?.setRoundRect(it, 0, w-it, h, h/2f) }
            w < h -> ((h - w)/2).let { outline?.setRoundRect(0, it, w, h-it, w/2f) }
            else -> outline?.setRoundRect(0, 0, w, h, h/2f)
        }
    }
}

/**
 * Each non-default status returns a new array with that state set appended; DEFAULT returns the
 * same array unchanged.
 */
fun IntArray.withStatusState(status: FieldStatus) = when(status) {
    FieldStatus.DEFAULT -> this
    FieldStatus.WARNING -> this + StyledStateDrawable.DrawableState.WARNING.states
    FieldStatus.ERROR -> this + StyledStateDrawable.DrawableState.ERROR.states
    FieldStatus.FOCUSED -> this + StyledStateDrawable.DrawableState.FOCUSED.states
    FieldStatus.VIEW_ONLY -> this + StyledStateDrawable.DrawableState.LOCKED.states
    FieldStatus.DISABLED -> this + StyledStateDrawable.DrawableState.DISABLED.states
}

/**
 * True if any stored tag is in the list; a view with no tag list returns false.
 */
fun View.hasTag(tags: List<String>) = getTags()?.any { tags.contains(it) } ?: false

fun roundedOutline(radiusPx: Float) = object : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        outline.setRoundRect(0, 0, view.width, view.height, radiusPx)
    }
}

/**
 * Returns null when the tag is missing or is not a List.
 */
fun View.getTags() = getTag(Ids.TAGS) as? List<String>

fun View.getVisibleRect(offset: Point? = null) = Rect().also {
    // The rect is filled in global coordinates, and when an offset is given it receives the view's
    // global offset.
    getGlobalVisibleRect(it, offset)
}

fun View.isFlagged() = getTag(Ids.FLAGGED) as? Boolean ?: false

fun View.applyCornerRadius(layout: FieldLayout2) {
    // Without a corner radius, the outline and clipping are left as they are.
    val radius = layout.cornerRadius?.let { DimensionHelper.dpToPx(it) } ?: return
    outlineProvider = roundedOutline(radius)
    clipToOutline = true
}

fun View.setTags(tags: List<String>) {
    setTag(Ids.TAGS, tags)
}

fun View.applyPadding(padding: Padding) {
    val ctx = context
    setPadding(
        DimensionHelper.dpToPx(ctx, padding.left),
        DimensionHelper.dpToPx(ctx, padding.top),
        DimensionHelper.dpToPx(ctx, padding.right),
        DimensionHelper.dpToPx(ctx, padding.bottom),
    )
}

fun View.setPressedState(isPressed: Boolean) {
    val drawable = background ?: return
    val states = drawable.state
    // Works from the drawable's current state: pressing appends the pressed attribute, and
    // releasing removes every copy of it.
    drawable.setState(if (isPressed) {
        states + StateAttrs.PRESSED
    } else {
        states.filter { it != StateAttrs.PRESSED }.toIntArray()
    })
}

fun View.setFlagged(isFlagged: Boolean) {
    setTag(Ids.FLAGGED, isFlagged)
}
