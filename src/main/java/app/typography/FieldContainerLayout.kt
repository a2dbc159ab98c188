/*
 * Groups child form field views into one field whose value is a map from child field names to
 * child values. create builds the container, adds it to the parent, clones the constraint set from
 * it and hands the inner fields to the FieldRenderer, where any exception is logged and not
 * thrown. A LayoutRenderer draws behind and over the children, and each child is clipped to a
 * rounded rectangle rebuilt on every size change. onStart and onFinish show and hide a shade and a
 * spinner that are created lazily on first use and positioned through the shared constraintSet,
 * and error state is delegated to FormErrorBase.
 */
package app.typography

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Build
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.children
import layouts.LayoutBindable
import layouts.LayoutRenderer
import app.ui.ActionListener
import app.ui.TdLog as AppLog
import app.ui.ErrorDisplay
import app.ui.FormErrorBase
import app.ui.FormFieldView
import com.gardafen.members.sdk.MainActivity as MainActivity2
import com.gardafen.members.sdk.data.FieldLayout2
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.SpinnerFieldView
import com.gardafen.members.sdk.views.spinner.ProgressSpinner

/**
 * A container view for a form field. The values of its child field views are
 * collected into, and set from, a map keyed by field name.
 */
class FieldContainerLayout(
    context: Context,
    field: FormField
) : ConstraintLayout(context), FormFieldView, ActionListener, LayoutBindable,
    ErrorDisplay {

    private val errorHandler = FormErrorBase()
    override val field = field
    override fun getBottomMargin(): Int = 0

    /**
     * Cloned from this view in create, then extended by the lazy shade and spinner; every applyTo
     * reapplies all of it, so the earlier constraints must stay in it.
     */
    val constraintSet = ConstraintSet()

    private val bounds = RectF()
    private val clipPath = Path()
    private val decorator = LayoutRenderer(this)

    init {
        // Registers this container as the field's view before any layout is bound.
        field.view = this
        setWillNotDraw(false)
        field.layout?.also { bindLayout(it) }
    }

    private fun updateClipPath() {
        // The clip rectangle leaves out the decorator's bottom inset, e.g. a height of 200 with an
        // inset of 8 gives a bottom of 192.
        bounds[0f, 0f, width.toFloat()] = height - decorator.bottomInset()
        clipPath.reset()
        clipPath.addRoundRect(bounds, decorator.cornerRadius(), decorator.cornerRadius(), Path.Direction.CW)
    }

    override fun bindLayout(layout: FieldLayout2, isSelected: Boolean) {
        decorator.bind(layout, isSelected)
    }

    /**
     * Created on first access: a square of the factory's spinner size, centred by linking all four
     * edges to the parent.
     */
    private val progressSpinnerHolder: ProgressSpinner by lazy {
        val spinner = ProgressSpinner(context)
        spinner.id = View.generateViewId()
        addView(spinner)
        val dimensions = SpinnerFieldView.FACTORY.spinnerSize(context)
        constraintSet.constrainWidth(spinner.id, dimensions)
        constraintSet.constrainHeight(spinner.id, dimensions)
        constraintSet.connect(spinner.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
        constraintSet.connect(spinner.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
        constraintSet.connect(spinner.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        constraintSet.connect(spinner.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        constraintSet.applyTo(this)
        spinner
    }
    /**
     * Created on first access and stretched over the whole container. onStart touches it before
     * the spinner, so the spinner is added later and drawn above it.
     */
    private val progressShadeHolder: View by lazy {
        val view = View(context)
        view.id = View.generateViewId()
        view.setBackgroundColor(0xDFFFFFFF.toInt())
        addView(view)
        constraintSet.constrainWidth(view.id, ConstraintSet.MATCH_CONSTRAINT)
        constraintSet.constrainHeight(view.id, ConstraintSet.MATCH_CONSTRAINT)
        constraintSet.connect(view.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0)
        constraintSet.connect(view.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
        constraintSet.connect(view.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        constraintSet.connect(view.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        constraintSet.applyTo(this)
        view
    }

    override fun onStart() {
        progressShadeHolder.visibility = View.VISIBLE
        progressSpinnerHolder.visibility = View.VISIBLE
    }

    /**
     * The decorator draws once below the children and once above them.
     */
    override fun dispatchDraw(canvas: Canvas) {
        decorator.drawBehind(canvas)
        super.dispatchDraw(canvas)
        decorator.drawOver(canvas)
    }

    override fun drawChild(canvas: Canvas, child: View, drawingTime: Long): Boolean {
        // The path stays empty until the first onSizeChanged, so before that children draw
        // unclipped.
        if (!clipPath.isEmpty) canvas.clipPath(clipPath)
        return super.drawChild(canvas, child, drawingTime)
    }

    override fun onFinish() {
        progressShadeHolder.visibility = View.GONE
        progressSpinnerHolder.visibility = View.GONE
    }

    override fun commit() {
        // Only direct children that are FormFieldView are committed, and nested views are left to
        // them.
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            if (child is FormFieldView) {
                child.commit()
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateClipPath()
        decorator.updateBounds()
    }

    override fun refresh() {}

    override fun setFieldValue(value: Any?) {
        // Values that are not a HashMap are ignored, and children whose name is not a key keep
        // their current value.
        if (value !is HashMap<*, *>) return
        @Suppress("UNCHECKED_CAST")
        value as HashMap<String, Any?>
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            if (child is FormFieldView) {
                val formField = child.field ?: continue
                if (value.containsKey(formField.name)) {
                    child.setFieldValue(value[formField.name])
                }
            }
        }
    }

    /**
     * Before API 28 a software layer is forced when the renderer requires it.
     */
    override fun setLayerType(layerType: Int, paint: Paint?) {
        // From API 28 on, the requested layer type is passed through unchanged.
        val mustForceSoftwareLayer = decorator.needsSoftwareLayer() && Build.VERSION.SDK_INT < Build.VERSION_CODES.P
        super.setLayerType(if (mustForceSoftwareLayer) View.LAYER_TYPE_SOFTWARE else layerType, paint)
    }

    override fun getFieldValue(): HashMap<String, Any>? {
        // Children with no field or a null value are dropped; if two share a name, associate keeps
        // the later one, and an empty result gives null instead of an empty map.
        val allFields: List<FormFieldView> = children.filterIsInstance<FormFieldView>()
            .filter { it.field != null }
            .filter { it.getFieldValue() != null }
            .toList()
        if (allFields.isEmpty()) return null
        return HashMap(allFields.associate { it.field!!.name to it.getFieldValue()!! })
    }

    override val isValid: Boolean get() = errorHandler.isValid

    override fun setErrorMessage(errorMessage: String?) {
        errorHandler.setErrorMessage(errorMessage)
    }

    override fun setErrorStatus(hasError: Boolean) {
        errorHandler.setErrorStatus(hasError)
    }

    companion object {
        fun create(
            context: MainActivity2,
            parent: ViewGroup,
            field: FormField,
            index: Int,
            uiFactory: FieldRenderer
        ): Boolean {
            val view = FieldContainerLayout(context, field)
            FieldRenderer.addToParent(view, parent, index)
            // Cloning after the view is attached captures its current children, so later applyTo
            // calls from the lazy holders do not drop them.
            view.constraintSet.clone(view)
            FieldRenderer.applyPadding(context, field)

            try {
                // A null or empty fieldLayouts list, or null containerFields, throws here and is
                // only logged; create still returns true.
                val layout = field.fieldLayouts!!.first()
                val children = layout.containerFields!!
                uiFactory.layoutContainer(view, field, children)
            } catch (e: Exception) {
                AppLog.error(this, "setContainerLayout error: ${e.message}")
            }

            return true
        }
    }
}
