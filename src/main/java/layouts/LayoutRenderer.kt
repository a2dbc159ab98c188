package layouts

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import android.view.View
import app.forms.StringResources
import app.ui.DimensionHelper
import com.gardafen.members.sdk.data.BorderStyle
import com.gardafen.members.sdk.data.FieldLayout2

/**
 * Draws a field layout's decoration for a view: the background colour (with a drop shadow when the
 * layout has an elevation) behind the content, and the border over it, both with the layout's
 * corner radius. The owner calls drawBehind / drawOver from its draw pass and updateBounds on
 * resize.
 */
class LayoutRenderer(private val view: View) {

    private var layout: FieldLayout2? = null
    private val bounds = RectF()
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private var hasFill = false
    private var hasBorder = false
    private var radius = 0f
    private var shadow = 0f

    fun bind(layout: FieldLayout2, force: Boolean) {
        if (!force && layout === this.layout) return
        this.layout = layout
        val fill = StringResources.parseColor(layout.backgroundColor, view.context)
        hasFill = fill != null
        fillPaint.color = fill ?: Color.TRANSPARENT
        val border = BorderStyle.fromLayoutOrNull(layout)
        hasBorder = border != null
        border?.let {
            borderPaint.color = it.color
            borderPaint.strokeWidth = it.thickness.toFloat()
        }
        radius = layout.cornerRadius?.let { DimensionHelper.dpToPx(it) } ?: 0f
        shadow = layout.elevation?.takeIf { it > 0f }?.let { DimensionHelper.dpToPx(it) } ?: 0f
        if (shadow > 0f) fillPaint.setShadowLayer(shadow / 2f, 0f, shadow / 2f, 0x40000000)
        else fillPaint.clearShadowLayer()
        updateBounds()
        if (needsSoftwareLayer() && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
        view.invalidate()
    }

    /** Recomputes the drawn area from the view's size; the shadow's room is kept free at the bottom. */
    fun updateBounds() {
        // A border is drawn on its centre line, so it is inset by half its width to stay inside.
        val inset = if (hasBorder) borderPaint.strokeWidth / 2f else 0f
        bounds.set(inset, inset, view.width - inset, view.height - bottomInset() - inset)
        view.invalidate()
    }

    fun drawBehind(canvas: Canvas) {
        if (hasFill) canvas.drawRoundRect(bounds, radius, radius, fillPaint)
    }

    fun drawOver(canvas: Canvas) {
        if (hasBorder) canvas.drawRoundRect(bounds, radius, radius, borderPaint)
    }

    /** The room below the drawn area that the drop shadow takes, in pixels. */
    fun bottomInset(): Float = shadow

    /** The corner radius in pixels. */
    fun cornerRadius(): Float = radius

    /** Whether a shadow is drawn; Paint.setShadowLayer on shapes needs a software layer before Android 9. */
    fun needsSoftwareLayer(): Boolean = shadow > 0f
}
