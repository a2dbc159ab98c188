/*
 * Draws a rounded check box by hand on a CompoundButton: a filled background, a stroked border and
 * a check-mark path. Size, corner radius and border thickness come from the optional layout in dp
 * and otherwise from overridable defaults. updateColors picks paint colors from the focused,
 * checked and enabled states and is rerun when any of them changes. Checking starts a 150 ms
 * animation that fades the check mark's alpha, and the error status recolors the border.
 * Subclasses can override the draw, path, paint and color hooks to change the look.
 */
package com.gardafen.members.sdk.views

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.view.ViewGroup
import android.widget.CompoundButton
import app.ui.DimensionHelper as DensityUtils
import app.typography.DimensionType
import app.ui.ColorUtils as ColorResolver
import app.ui.ErrorDisplay
import app.ui.FormErrorBase
import com.gardafen.members.sdk.views.CheckboxFieldView as CheckBoxFieldButton
import com.gardafen.members.sdk.data.FieldLayout2
import kotlin.math.roundToInt

@SuppressLint("ViewConstructor")
internal open class CheckMarkButton(
    context: Context,
    tintColor: String,
    layout: FieldLayout2?
) : CompoundButton(context), ErrorDisplay {

    /**
     * Stores only the error message; validity is read from errorStatus instead.
     */
    private val errorState = FormErrorBase()
    val borderPaint: Paint
    val backgroundPaint: Paint
    val checkPaint: Paint
    private val accentPaint: Paint
    val border: RectF
    var color: Int
    private var errorStatus = false

    /**
     * lateinit because it is created by buildCheckMarkPath, an open method called from init.
     */
    private lateinit var checkMark: Path
    private val cornerRadius: Float
    /**
     * Check-mark alpha from 0 to 255, written by the fade animation and applied at each draw.
     */
    private var alpha = 0
    val size: Int

    protected open val defaultCornerRadius: Float
        get() = DensityUtils.dpToPx(4f)

    protected open val defaultBorderWidth: Float
        get() = DensityUtils.dpToPx(1f)

    protected open val defaultSize: Float
        get() = DensityUtils.dpToPx(24f)

    override val isValid: Boolean get() {
        return errorStatus
    }

    init {
        // An empty tint name uses a fixed default color; any other name is resolved through
        // ColorResolver.
        color = if (tintColor.isEmpty()) 0xFF919393.toInt() else ColorResolver.resolveNamedColor(getContext(), tintColor)
 
        cornerRadius = layout?.cornerRadius?.let { DensityUtils.dpToPx(it) } ?: defaultCornerRadius
        // Takes the layout width if it is in DP, else the height if in DP, converted to pixels and
        // rounded. Otherwise it uses the default size, e.g. 24 dp at density 2 gives 48.
        size = layout?.let { resolveSizePx(it) } ?: defaultSize.roundToInt()
        val strokeWidth = layout?.borderThickness?.let { DensityUtils.dpToPx(it) } ?: defaultBorderWidth

        // The border rect is inset by half the stroke width so the centred stroke stays inside the
        // view; e.g. a 2 px stroke in a 48 px view gives a rect from 1 to 47.
        val inset = strokeWidth / 2
        layoutParams = ViewGroup.LayoutParams(size, size)
        border = RectF(inset, inset, size - inset, size - inset)

        checkPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        borderPaint = Paint().apply {
            this.strokeWidth = strokeWidth
            style = Paint.Style.STROKE
            isAntiAlias = true
            color = 0xFFB1B3B3.toInt()
        }

        backgroundPaint = Paint().apply {
            color = Color.WHITE
        }

        // These open calls, like the default getters above, run during construction, so overrides
        // must not depend on state a subclass sets in its own initialisers.
        buildCheckMarkPath()
        configureCheckPaint()

        accentPaint = Paint().apply {
            color = ColorResolver.errorColor(context)
            isAntiAlias = true
        }

        // Sets the initial state colors, which also replaces the border color given to borderPaint
        // above.
        updateColors()
    }

    private fun resolveSizePx(layout: FieldLayout2): Int? {
        val w = layout.width?.takeIf { it.type == DimensionType.DP }
        val h = layout.height?.takeIf { it.type == DimensionType.DP }
        return (w?.value ?: h?.value)?.let { DensityUtils.dpToPx(it.toFloat()).roundToInt() }
    }

    open fun drawBackground(canvas: Canvas) {
        backgroundPaint.style = Paint.Style.FILL
        canvas.drawRoundRect(border, cornerRadius, cornerRadius, backgroundPaint)
    }

    open fun drawBorder(canvas: Canvas) {
        canvas.drawRoundRect(border, cornerRadius, cornerRadius, borderPaint)
    }

    open fun drawCheckMark(canvas: Canvas) {
        canvas.drawPath(checkMark, checkPaint)
    }

    open fun buildCheckMarkPath() {
        checkMark = Path()
        // The path uses fixed dp coordinates from the top-left corner, placed for the default 24
        // dp box, and is not scaled to size.
        checkMark.moveTo(DensityUtils.dpToPx(8.75f), DensityUtils.dpToPx(13.6f))
        checkMark.lineTo(DensityUtils.dpToPx(11.9f), DensityUtils.dpToPx(16.1f))
        checkMark.lineTo(DensityUtils.dpToPx(16.63f), DensityUtils.dpToPx(9.5f))
    }

    open fun configureCheckPaint() {
        checkPaint.style = Paint.Style.STROKE
        checkPaint.strokeWidth = DensityUtils.dpToPx(2.75f)
        checkPaint.strokeCap = Paint.Cap.ROUND
        checkPaint.strokeJoin = Paint.Join.ROUND
    }

    override fun onDraw(canvas: Canvas) {
        // Alpha is applied at draw time because setting a paint color in updateColors also resets
        // its alpha.
        checkPaint.alpha = alpha
        drawBackground(canvas)
        drawBorder(canvas)
        if (!isValid) {
            drawCheckMark(canvas)
        }
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        // Colors are recomputed in a posted runnable rather than inside the focus callback.
        post { updateColors() }
    }

    protected fun setPaintColors(background: Int, border: Int, check: Int) {
        checkPaint.color = check
        borderPaint.color = border
        backgroundPaint.color = background
    }

    protected open fun updateColors() {
        // The first matching branch wins. Focused and disabled falls through to the default white
        // and gray.
        when {
            !isFocused && isChecked && isEnabled -> setPaintColors(0xFF0060FC.toInt(), 0xFF0060FC.toInt(), 0xFFFFFFFF.toInt())
            isFocused && isChecked && isEnabled -> setPaintColors(0xFF0060FC.toInt(), 0xFF0060FC.toInt(), 0xFFFFFFFF.toInt())
            !isFocused && !isChecked && !isEnabled -> setPaintColors(0xFFEFF1F1.toInt(), 0xFF919393.toInt(), 0xFFEFF1F1.toInt())
            !isFocused && isChecked && !isEnabled -> setPaintColors(0xFFB1B3B3.toInt(), 0xFFB1B3B3.toInt(), 0xFFFFFFFF.toInt())
            isFocused && !isChecked && isEnabled -> setPaintColors(0xFFFFFFFF.toInt(), 0xFF0060FC.toInt(), 0xFFFFFFFF.toInt())
            !isFocused && !isChecked && isEnabled -> setPaintColors(0xFFFFFFFF.toInt(), 0xFF919393.toInt(), 0xFFFFFFFF.toInt())
            else -> setPaintColors(0xFFFFFFFF.toInt(), 0xFF919393.toInt(), 0xFFFFFFFF.toInt())
        }
        invalidate()
    }

    open fun updateAlpha(value: Float, increment: Float) {
        // value runs from 0 to 100 and is scaled by 2.55 to a paint alpha; e.g. 50 gives 127.5,
        // rounded to 128.
        alpha = (value * 2.55).roundToInt()
        invalidate()
    }

    private var animator: ValueAnimator? = null

    override fun setChecked(checked: Boolean) {
        super.setChecked(checked)

        // Checking a box whose direct parent is a CheckBoxFieldButton asks that parent to remove
        // itself from its container.
        if(checked && parent is CheckBoxFieldButton){
            (parent as CheckBoxFieldButton).removeFromContainer()
        }

        // A running fade is cancelled first so two animators never write alpha at once.
        animator?.let {
            if (it.isRunning) {
                it.cancel()
            }
        }
        post { updateColors() }
        // The animation runs from 0 to 100 when checking and from 100 to 0 when unchecking, each
        // over 150 ms.
        animator = ValueAnimator.ofFloat(if (isChecked) 0f else 100f, if (isChecked) 100f else 0f).apply {
            duration = 150L
            addUpdateListener {
                val increment = if (checked) it.animatedFraction else 1 - it.animatedFraction
                updateAlpha(it.animatedValue as Float, increment)
            }
            start()
        }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Colors are recomputed at once here, unlike the posted updates after focus and checked
        // changes.
        updateColors()
    }

    override fun setErrorStatus(hasError: Boolean) {
        errorStatus = hasError
        // Sets a fixed border color directly; the next updateColors call overwrites it.
        borderPaint.color = if (hasError) 0xFFC9311A.toInt() else 0xFF919393.toInt()
        invalidate()
    }

    override fun setErrorMessage(message: String?) {
        // The message is only stored in errorState; this view draws no text.
        errorState.setErrorMessage(message)
    }
}
