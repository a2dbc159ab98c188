/*
 * A signature pad: finger strokes are collected into one Path and drawn over a grey signing line
 * on a white ground. A stroke counts only once the finger moves, so a tap alone leaves the value
 * null. getFieldValue renders the whole view into a bitmap and returns it as Base64 PNG text.
 * setFieldValue can only clear the drawing. attach builds the pad, places it through FieldRenderer
 * and then applies the field's padding.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.navigation.FormController
import app.typography.FieldRenderer
import app.ui.FormFieldView
import com.gardafen.members.sdk.data.FormField
import java.io.ByteArrayOutputStream

/**
 * Signature field: a pad the user signs on with a finger. The value is the drawing as a
 * Base64 PNG, or null while nothing is drawn; setting null or "" clears the pad.
 */
@SuppressLint("ViewConstructor")
class SignatureFieldView(context: Context, override val field: FormField) : View(context), FormFieldView {

    private val path = Path()
    /**
     * Becomes true only on ACTION_MOVE, so a touch that only calls moveTo leaves getFieldValue
     * returning null.
     */
    private var hasStrokes = false
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        // The 3 dp stroke width is converted to pixels; at density 2 the stroke is 6 px wide.
        strokeWidth = 3 * resources.displayMetrics.density
    }
    private val linePaint = Paint().apply {
        color = Color.GRAY
        strokeWidth = resources.displayMetrics.density
    }

    init {
        field.view = this
        setBackgroundColor(Color.WHITE)
        contentDescription = field.title
        // The height is 150 dp in pixels, cut down to a whole number: 150 at density 2.0 gives 300
        // px, and at 1.33 it gives 199 px.
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            (SIGNATURE_HEIGHT_DP * resources.displayMetrics.density).toInt()
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The line to sign on, a quarter of the height above the bottom.
        val y = height * 0.75f
        canvas.drawLine(paddingLeft.toFloat(), y, (width - paddingRight).toFloat(), y, linePaint)
        canvas.drawPath(path, strokePaint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false leaves the touch unconsumed, so a disabled pad records no stroke.
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The screen must not scroll while the user signs.
                parent?.requestDisallowInterceptTouchEvent(true)
                // Each touch starts a new subpath at the finger, so separate strokes are not
                // joined by a line.
                path.moveTo(event.x, event.y)
            }
            MotionEvent.ACTION_MOVE -> {
                path.lineTo(event.x, event.y)
                hasStrokes = true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Giving interception back on UP or CANCEL lets the parent scroll again after the
                // stroke.
                parent?.requestDisallowInterceptTouchEvent(false)
            }
        }
        invalidate()
        return true
    }

    override fun getBottomMargin(): Int = 0

    override fun getFieldValue(): Any? {
        // A pad with no width or height has not been laid out yet, and Bitmap.createBitmap rejects
        // a zero size.
        if (!hasStrokes || width == 0 || height == 0) return null
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // draw() paints the white background, the signing line and the strokes, so the PNG
        // includes the line as well as the signature.
        draw(Canvas(bitmap))
        val out = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        // NO_WRAP leaves out the line breaks that the default Base64 flags would insert.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    override fun setFieldValue(value: Any?) {
        // Any other value, including a string that getFieldValue returned, leaves the drawing
        // unchanged.
        if (value == null || value == "") {
            path.reset()
            hasStrokes = false
            invalidate()
        }
    }

    override fun commit() {}

    override fun refresh() {}

    companion object {
        private const val SIGNATURE_HEIGHT_DP = 150

        @JvmField
        var TYPE_NAME = "signature"

        /** The pad needs nothing from the screen's controller. */
        fun attach(
            context: Context,
            root: ViewGroup,
            field: FormField,
            index: Int,
            @Suppress("UNUSED_PARAMETER") controller: FormController
        ): Boolean {
            // The field's padding is applied after the pad is placed, and the result of placeField
            // is returned as is.
            val added = FieldRenderer.placeField(context, root, index, SignatureFieldView(context, field), field)
            FieldRenderer.applyPadding(context, field)
            return added
        }
    }
}
