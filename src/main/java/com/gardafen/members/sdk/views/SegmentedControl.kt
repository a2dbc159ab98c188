/*
 * Horizontally scrolling row of tappable text segments, one per option of a form field, that
 * serves as the field's view and reports the chosen option's value. bind builds the control and
 * places it in a parent group. Construction builds every segment, records the last option flagged
 * selected, and registers the control as field.view. Taps and selectByValue both go through
 * select, which restyles all segments, stores the choice and notifies the listener. commit
 * restyles using the stored index but leaves each segment's selected state as it is.
 */
package com.gardafen.members.sdk.views

import app.accessibility.ViewAccessibilityBase
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.core.view.ViewCompat
import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.data.FormField
import app.ui.DimensionHelper.dpToPx
import app.forms.setTypography
import kotlin.math.roundToInt
import app.resources.Dimens
import app.typography.FieldRenderer
import app.typography.LabelStyles
import app.ui.ColorUtils as ColorResolver
import app.ui.DimensionHelper
import app.ui.FormFieldView
import app.ui.createToggleColorStateList
import app.ui.createToggleDrawable

internal class SegmentedControl(context: Context, override val field: FormField)
    : HorizontalScrollView(context), FormFieldView {
    companion object {
        /**
         * Always returns true. Renderer padding is applied only when the parent is a
         * ConstraintLayout.
         */
        fun bind(context: Context, group: ViewGroup,
                 field: FormField, childIndex: Int): Boolean {
            val renderer = FieldRenderer
            val segmentedControl = SegmentedControl(context, field)
            renderer.addToParent(segmentedControl, group, childIndex)
            if (group is ConstraintLayout) {
                renderer.applyPadding(context, field)
            }
            return true
        }
    }

    private var listener: OnSelectionChangeListener? = null
    /**
     * A HorizontalScrollView hosts a single child, so all segments are placed in this container.
     */
    private val segmentContainer = LinearLayout(context)
    private val bottomMarginPx = DimensionHelper.getPixelOffset(context, Dimens.formBottomMargin)
    private val options = field.options
    /**
     * These stay at 0 and null when no option is flagged selected, in which case getFieldValue
     * returns an empty string.
     */
    private var selectedIndex = 0
    private var selectedOption: FieldOption? = null

    init {
        // Overwrites the field's topMargin. The same value is later reused as each segment's side
        // margin and padding.
        field.topMargin = DimensionHelper.getPixelOffset(context, Dimens.segmentSpacing)
        layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            // Footer fields get no horizontal margin. The vertical margins add the field's dp
            // padding, converted and rounded to pixels, with the top one also including topMargin.
            val margin = if (field.isFooter) {
                0
            } else {
                DimensionHelper.getPixelOffset(context, Dimens.formHorizontalMargin)
            }
            setMargins(margin, field.topMargin +
                    dpToPx(field.padding.top).roundToInt(), margin,
                    dpToPx(field.padding.bottom).roundToInt())
        }
        isHorizontalScrollBarEnabled = false
        overScrollMode = OVER_SCROLL_NEVER
        // cornerRadius holds the segment-height dimension and is passed to createSegment as each
        // segment's height.
        val cornerRadius = DimensionHelper.getPixelOffset(context, Dimens.segmentHeight)

        options.forEachIndexed { index, option ->
            val buttonView = createSegment(cornerRadius, field.topMargin,
                    option.text, option.selected, index)
            segmentContainer.addView(buttonView)
            // If several options are flagged selected, the last one wins.
            if (option.selected) {
                selectedIndex = index
                selectedOption = option
            }
        }

        addView(segmentContainer)
        field.view = this
    }

    private fun createSegment(
            height: Int,
            topMargin: Int,
            text: String,
            isSelected: Boolean,
            index: Int
    ) = TextView(context).apply {
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, height).apply {
            setMargins(topMargin, 0, topMargin, 0)
        }
        setPadding(topMargin, 0, topMargin, 0)
        gravity = Gravity.CENTER
        this.text = text

        setTextColor(createToggleColorStateList())
        background = createToggleDrawable(
                ColorResolver.resolveNamedColor(context, field.color),
                0xFFE2F3FF.toInt()
        )
        // At construction the view's selected state comes from the option flag, so the toggle
        // drawable and text colors reflect it from the start.
        styleSegment(this, isSelected, true)

        setOnClickListener { select(index) }
        setupAccessibility(this)
    }

    private fun updateSelection(selectedIndex: Int, isSelected: Boolean) {
        // Segments are matched by position among the container's TextView children. This lines up
        // with options because only segment TextViews are ever added to the container.
        segmentContainer.children.filterIsInstance<TextView>()
                .forEachIndexed { index, child ->
                    styleSegment(child, index == selectedIndex, isSelected)
                }
    }

    /**
     * isSelected chooses between medium and regular label typography. setSelected decides whether
     * the view's own selected state also changes, and commit passes false to skip that.
     */
    private fun styleSegment(textView: TextView, isSelected: Boolean,
                             setSelected: Boolean) {
        val labelStyle = if (isSelected) {
            LabelStyles.labelMedium
        } else {
            LabelStyles.labelRegular
        }

        textView.setTypography(labelStyle)

        if (setSelected) {
            textView.isSelected = isSelected
        }
    }

    /**
     * index must lie within options, which holds for taps and for the index that selectByValue
     * finds.
     */
    private fun select(index: Int) {
        updateSelection(index, true)
        selectedOption = options[index]
        selectedIndex = index
        listener?.onSelectionChanged()
    }

    private fun setupAccessibility(view: TextView) {
        ViewCompat.setAccessibilityDelegate(view, SegmentAccessibilityHelper(view))
    }

    override fun getBottomMargin(): Int {
        return bottomMarginPx
    }

    override fun commit() {
        updateSelection(selectedIndex, false)
    }

    override fun getFieldValue(): String {
        return selectedOption?.value ?: ""
    }

    override fun refresh() {}

    override fun setFieldValue(value: Any?) {}

    private class SegmentAccessibilityHelper(
            view: TextView
    ) : ViewAccessibilityBase<TextView>(view) {
        override fun getLabelText(): String? = view.text?.toString()
        override fun getActionHint(): String? {
            // Segments have a click listener and are therefore clickable, so they get this hint
            // and report themselves as buttons.
            return if (view.isClickable) {
                "Double tap to select.".localize()
            } else {
                null
            }
        }

        override fun onInitializeAccessibilityNodeInfo(
                host: View,
                info: androidx.core.view.accessibility.AccessibilityNodeInfoCompat
        ) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            info.setClassName(if (this.view.isClickable) {
                Button::class.qualifiedName
            } else {
                TextView::class.qualifiedName
            })
        }
    }

    fun interface OnSelectionChangeListener {
        fun onSelectionChanged()
    }

    fun setOnSelectionChangeListener(listener: OnSelectionChangeListener) {
        this.listener = listener
    }

    /**
     * Unknown values are ignored, leaving the current selection in place and the listener
     * uncalled. If several options share a value, the first match is chosen.
     */
    fun selectByValue(segmentValue: String) {
        val index = options.indexOfFirst { it.value == segmentValue }
        if (index != -1) {
            select(index)
        }
    }
}
