/*
 * Builds Path outlines inset by pad on every side of a width-by-height box, either with square
 * corners or with corner arcs of radius cr.
 */
package app.ui

import android.graphics.Path
import android.graphics.RectF

object ShapePaths {
    @JvmStatic
    fun rectPath(width: Int, height: Int, pad: Float): Path {
        val p = Path()
        val left = pad
        val top = pad
        val right = width - pad
        val bottom = height - pad

        p.moveTo(left, top)
        p.lineTo(right, top)
        p.lineTo(right, bottom)
        p.lineTo(left, bottom)
        p.close()

        return p
    }

    @JvmStatic
    fun roundedRectPath(width: Int, height: Int, pad: Float, cr: Float): Path {
        val d = cr * 2

        val p = Path()

        p.moveTo(pad + cr, pad)
        p.arcTo(RectF(width - pad - d, pad, width - pad, pad + d), 270f, 90f)
        p.arcTo(RectF(width - pad - d, height - pad - d, width - pad, height - pad), 360f, 90f)
        p.arcTo(RectF(pad, height - pad - d, pad + d, height - pad), 90f, 90f)
        p.arcTo(RectF(pad, pad, pad + d, pad + d), 180f, 90f)
        return p
    }

    @JvmStatic
    fun leftRoundedPath(width: Int, height: Int, pad: Float, cr: Float): Path {
        val d = cr * 2
        val p = Path()

        p.moveTo(pad + cr, pad)
        p.arcTo(RectF(width - pad - d, pad, width - pad, pad + d), 270f, 90f)
        p.lineTo(width - pad, height - pad)
        p.lineTo(pad, height - pad)
        p.arcTo(RectF(pad, pad, pad + d, pad + d), 180f, 90f)
        return p
    }

    @JvmStatic
    fun rightRoundedPath(width: Int, height: Int, pad: Float, cr: Float): Path {
        val p = Path()

        p.moveTo(pad, pad)
        p.lineTo(width - pad, pad)

        val d = cr * 2
        p.arcTo(RectF(width - pad - d, height - pad - d, width - pad, height - pad), 360f, 90f)
        p.arcTo(RectF(pad, height - pad - d, pad + d, height - pad), 90f, 90f)
        p.lineTo(pad, pad)

        return p
    }
}
