/*
 * Clips a FrameLayout's own drawing and its children's to a rounded rectangle the size of the
 * view. onSizeChanged and the cornerRadius setter both rebuild one shared clip path. Both draw and
 * dispatchDraw apply that path first, so the background and the children are cut by the same
 * corners.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout
import app.ui.DimensionHelper as DensityUtils

class CardView(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int,
    defStyleRes: Int
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0, 0)

    // ----- Public API -----
    var cornerRadius: Float = DensityUtils.dpToPx(8f)
        set(value) {
            field = value
            // Before the first layout the bounds are still empty, so this path stays empty until
            // onSizeChanged rebuilds it with the real size.
            updateClipPath()
            invalidate()
        }

    // ----- Internals -----
    private val bounds = RectF()
    private val clipPath = Path()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Clip bounds cover the whole view; padding is not applied.
        bounds.set(0f, 0f, w.toFloat(), h.toFloat())
        updateClipPath()
    }

    private fun updateClipPath() {
        // rewind clears the contours but keeps the path's allocated memory, which matters because
        // this runs on every resize.
        clipPath.rewind()
        clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW)
        clipPath.close()
    }

    override fun dispatchDraw(canvas: Canvas?) {
        canvas?.clipPath(clipPath)
        super.dispatchDraw(canvas)
    }

    override fun draw(canvas: Canvas?) {
        canvas?.clipPath(clipPath)
        super.draw(canvas)
    }
}
