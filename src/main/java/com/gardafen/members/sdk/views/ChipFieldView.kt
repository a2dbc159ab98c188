/*
 * A ConstraintLayout form field that shows a wrapping row of tappable chips, one for each option
 * parsed from the field model, with the layout handled by a Flow helper. Construction applies
 * margins, adds the Flow, adds the chips, starts a fade-in and registers the view on the model. A
 * tapped chip sends its action through the ScreenCallbacks controller and may mark itself
 * selected. The shared selectionMade flag can block later taps and selectChip until a CLEAR_INPUT
 * property resets it. getFieldValue reports the option value of the first selected chip, or an
 * empty string when none is selected.
 */
package com.gardafen.members.sdk.views

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import app.fieldstate.PropertyAware
import app.forms.applyPadding
import app.forms.applyTypography
import app.ui.DimensionHelper.dpToPx
import app.screens.ConsultHost
import app.screens.ScreenCallbacks
import app.typography.FieldRenderer
import app.typography.LabelStyles
import app.typography.TextTypography
import app.ui.FormFieldView as FormField
import app.ui.createColorScheme
import app.ui.createColorStateList
import app.ui.createStateDrawable
import app.ui.DimensionHelper.getPixelOffset
import app.ui.parseFieldOptions
import com.gardafen.members.sdk.data.FieldOption as AppInfo
import com.gardafen.members.sdk.data.FormField as Field
import field.FieldProperty
import app.resources.Dimens
import app.resources.Drawables
import theme.ColorRole

@SuppressLint("ViewConstructor")
internal class ChipFieldView(
    context: Context,
    private val fieldModel: Field,
    private val controller: ScreenCallbacks
) : ConstraintLayout(context), FormField, PropertyAware {

    private val chipFlow = createFlow()
    override fun getBottomMargin() = getPixelOffset(context, Dimens.fieldBottomMargin)
    override val field: Field get() = fieldModel
    private val layoutStyle = fieldModel.layout
    private val colorScheme = createColorScheme(context, fieldModel)
    private val chipData = parseFieldOptions(fieldModel)
    /**
     * Shared by every chip. While it is true, chip clicks are ignored and selectChip returns
     * false. activate and CLEAR_INPUT reassign it.
     */
    private var selectionMade = false

    /**
     * Kotlin runs property initializers and init blocks in textual order, so this block must stay
     * below chipFlow, colorScheme and chipData, which addChips reads.
     */
    init {
        applyLayout()
        addView(chipFlow)
        addChips()
        startEntryAnimation()
        fieldModel.view = this
    }

    companion object {
        /**
         * These are converted to pixels once and serve as fallbacks when the field's layout style
         * leaves a value unset.
         */
        private val chipGap = dpToPx(10)
        private val cornerRadius = dpToPx(4f)
        private val borderWidth = dpToPx(1)
        private val chipMinHeight = dpToPx(44)
        private val chipInset = dpToPx(16)

        /** The server type FieldRenderer dispatches to this view. */
        val TYPE_NAME = "suggestionChips"

        /**
         * Adds the view at the given index. Field padding is applied only when the root is a
         * ConstraintLayout. The result is always true.
         */
        fun create(
            context: Context,
            root: ViewGroup,
            field: Field,
            index: Int,
            controllerActions: ScreenCallbacks
        ): Boolean {
            val chipView = ChipFieldView(context, field, controllerActions)
            FieldRenderer.addToParent(chipView, root, index)
            if (root is ConstraintLayout) FieldRenderer.applyPadding(context, field)
            return true
        }
    }

    /**
     * A Flow only positions views that are children of the same ConstraintLayout, so each chip is
     * added as a child and also referenced by the Flow. This relies on the id that the chip sets
     * in initView.
     */
    private fun addChip(chipData: AppInfo) {
        val chip = Chip(chipData)
        addView(chip)
        chipFlow.addView(chip)
    }

    /**
     * A horizontal LinearLayout holding a label and an optional dismiss icon. Its selected state
     * picks the background and the label and icon colors through state drawables and color lists.
     */
    inner class Chip(private val chipData: AppInfo) : LinearLayout(context) {

        private lateinit var label: TextView
        private var dismissButton: ImageView? = null

        init {
            initView()
            // This runs after initView, so the state drawable and color lists already exist when
            // the initial selection is applied.
            isSelected = chipData.isSelected
        }

        private fun initView() {
            id = View.generateViewId()
            orientation = HORIZONTAL
            gravity = Gravity.CENTER
            minimumHeight = chipMinHeight

            val cornerRadiusForField = layoutStyle?.cornerRadius?.let {
                dpToPx(it)
            } ?: cornerRadius

            val borderWidthForField = layoutStyle?.borderThickness?.let {
                dpToPx(context, it)
            } ?: borderWidth


            background = createStateDrawable(
                radius = cornerRadiusForField,
                strokeWidth = borderWidthForField,
                strokeColor = colorScheme.getColor(ColorRole.SELECTED_BORDER),
                fillColor = colorScheme.getColor(ColorRole.SELECTED_BACKGROUND),
                defaultStrokeColor = colorScheme.getColor(ColorRole.BORDER),
                defaultFillColor = colorScheme.getColor(ColorRole.BACKGROUND)
            )
            // Chips start fully transparent, and startEntryAnimation raises their alpha.
            alpha = 0f

            setOnClickListener {
                if (selectionMade) return@setOnClickListener
                activate()
            }

            val colorList = createColorStateList(
                selectedColor = colorScheme.getColor(ColorRole.ACTIVE),
                defaultColor = colorScheme.getColor(ColorRole.DEFAULT)
            )
            label = TextView(context).apply {
                setLabelTypography(this)
                setLabelLayoutParams(this)
                setTextColor(colorList)
                // The label takes the chip's selected state, so the color list switches its color
                // along with the background.
                isDuplicateParentStateEnabled = true
                chipData.title?.let { text = it }
            }
            addView(label)

            // Add dismiss button if available
            chipData.dismissAction?.let { dismissAction ->
                dismissButton = ImageView(context).apply {
                    // The icon sits in a square chipMinHeight on each side with chipInset padding
                    // all round. At 44dp and 16dp this leaves a 12dp area for the image.
                    layoutParams = LayoutParams(chipMinHeight, chipMinHeight)
                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                    imageTintList = colorList
                    setImageResource(Drawables.dismissIcon)
                    setPadding(chipInset, chipInset, chipInset, chipInset)

                    setOnClickListener {
                        // Dismissing sends its own action and leaves selection and selectionMade
                        // unchanged.
                        controller.onAction(dismissAction, null)
                    }
                }
                addView(dismissButton)
            }

            // This must run after the dismiss button is decided, because the right padding depends
            // on whether it exists.
            updateLabelPadding()
        }

        private fun ArrayList<String>.isActivateAction() =
            contains("TDActionNavActivateSuggestionChip")

        private fun ArrayList<String>.isHighlightAction() =
            contains("TDActionNavHighlightSuggestionChip")

        private fun isSingleChipSelection() =
            fieldModel.params?.contains("TDFieldOptionSelectSingleSuggestionChip") == true

        private fun isToggleChip() =
            fieldModel.params?.contains("TDFieldOptionToggleSuggestionChip") == true

        private fun updateLabelPadding() {
            // If there's a dismiss button, don't include right padding in text area
            val rightPadding = if (dismissButton != null) 0f else 16f
            // A layout style innerPadding replaces the whole default, so the zero right padding
            // next to a dismiss button applies only when no innerPadding is set.
            val padding = layoutStyle?.innerPadding ?: Padding(16f, 8f, rightPadding, 8f)
            label.applyPadding(padding)
        }

        private fun deselectOthers() {
            if (isSingleChipSelection())
                // In single-selection mode every other chip is cleared after this chip changes
                // state, so only this one can stay selected. This chip itself is never cleared
                // here.
                getChips().filter { it != this }.forEach { it.isSelected = false }
        }

        private fun toggleSelected() {
            isSelected = !isSelected
        }

        private fun select() {
            isSelected = true
        }

        /**
         * A chip without an action does nothing. selectionMade is assigned rather than only set,
         * so an action without the activate token leaves it false, even when selectChip set it
         * true just before.
         */
        fun activate() {
            val action = chipData.action ?: return
            val preNavigation = action.preNavigation
            selectionMade = preNavigation.isActivateAction()
            // The placeholder bubble is shown and scrolled into view before the action is sent,
            // and only when the controller is a ConsultHost.
            if (controller is ConsultHost && preNavigation.contains("TDActionNavShowPlaceholderBubble")) {
                controller.showPlaceholderBubble()
                controller.scrollToLatest()
            }
            controller.onAction(action, null)
            // Only highlight actions change selection. A toggle chip flips its state, while any
            // other chip is forced to selected.
            if (preNavigation.isHighlightAction()) {
                if (isToggleChip()) {
                    toggleSelected()
                } else {
                    select()
                }
            }
            deselectOthers()
        }

        /**
         * Called from commit for each chip. It reapplies padding, weight params and typography
         * from layoutStyle.
         */
        fun refreshStyle() {
            updateLabelPadding()
            setLabelLayoutParams(label)
            setLabelTypography(label)
        }

        private fun setLabelLayoutParams(view: TextView) {
            view.layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        }

        private fun setLabelTypography(view: TextView) {
            view.applyTypography(
                layoutStyle?.run(TextTypography::fromData) ?: LabelStyles.labelMedium
            )
        }

        fun getText(): String = label.text.toString()
        fun getOptionValue() = chipData.optionValue

    }

    /**
     * Top and bottom margins come only from the field padding. For example, with a base margin of
     * 24px and margins.left of 8dp at density 2, the left margin is 40px. Edge-to-edge drops the
     * base, giving 16px.
     */
    private fun applyLayout() {
        val margins = fieldModel.padding
        val params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            // Check if edge-to-edge mode is enabled via FieldOption token
            val isEdgeToEdge = fieldModel.params?.contains("TDFieldOptionEdgeToEdge") == true
            val baseMargin = if (isEdgeToEdge) 0 else resources.getDimensionPixelSize(Dimens.fieldHorizontalMargin)

            setMargins(
                baseMargin + dpToPx(context, margins.left),
                dpToPx(context, margins.top),
                baseMargin + dpToPx(context, margins.right),
                dpToPx(context, margins.bottom)
            )
        }
        layoutParams = params
    }

    /**
     * Chips wrap onto new lines as a packed chain aligned to the start. A bias of 0 keeps each
     * line flush left.
     */
    private fun createFlow() = Flow(context).apply {
        layoutParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setOrientation(Flow.HORIZONTAL)
        setWrapMode(Flow.WRAP_CHAIN)
        setHorizontalStyle(Flow.CHAIN_PACKED)
        setHorizontalAlign(Flow.HORIZONTAL_ALIGN_START)
        setHorizontalBias(0f)
        setFlowGaps(this)
    }

    private fun addChips() {
        chipData.forEach(::addChip)
    }

    /**
     * The animator counts from 0 to 255 over 750ms after a 60ms delay. getChips returns a lazy
     * sequence, so each frame walks the current children.
     */
    private fun startEntryAnimation() {
        ValueAnimator.ofInt(0, 255).apply {
            this.duration = 750
            this.startDelay = 60
            val chips = getChips()
            addUpdateListener { fadeInChips(chips, it) }
            start()
        }
    }

    private fun getChips() = children.filterIsInstance<Chip>()

    private fun fadeInChips(chips: Sequence<Chip>, animator: ValueAnimator) {
        chips.forEach {
            // Both values come from the same interpolated fraction, so background alpha stays
            // about 255 times the view alpha. At a fraction of 0.5 that is roughly 127 and 0.5.
            it.background.alpha = animator.animatedValue as Int
            it.alpha = animator.animatedFraction
        }
    }

    /**
     * Chips are searched in child order. When several are selected, only the first counts for the
     * field value.
     */
    private fun getSelectedChip() = getChips().firstOrNull { it.isSelected }
    private fun setFlowGaps(flow: Flow) {
        flow.setHorizontalGap(chipGap)
        flow.setVerticalGap(chipGap)
    }

    /**
     * CLEAR_INPUT clears every chip and resets selectionMade, which re-enables taps. Returning
     * true claims the property, and every other type returns false.
     */
    override fun handlesProperty(property: FieldProperty): Boolean = when (property.type) {
        FieldProperty.FieldPropertyType.CLEAR_INPUT -> {
            getChips().forEach { it.isSelected = false }
            selectionMade = false
            true
        }

        else -> false
    }

    override fun setFieldValue(value: Any?) {}
    /**
     * Reapplies chip styling and Flow gaps.
     */
    override fun commit() {
        getChips().forEach { it.refreshStyle() }
        setFlowGaps(chipFlow)
    }

    /**
     * An empty string means no chip is selected.
     */
    override fun getFieldValue() = getSelectedChip()?.getOptionValue() ?: ""

    override fun refresh() {}

    /**
     * Matches label text without regard to case and takes the first match. It returns false if a
     * selection is already locked or no chip matches. Otherwise it sets the lock before activate,
     * which may then clear it again.
     */
    fun selectChip(text: String): Boolean {
        if (selectionMade) return false
        val chip = getChips().find { it.getText().equals(text, ignoreCase = true) } ?: return false
        selectionMade = true
        chip.activate()
        return true
    }

    /**
     * Margins are in pixels and replace the ones applyLayout computed. The current layoutParams
     * must be MarginLayoutParams.
     */
    fun setLayoutMargins(
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
    ) {
        (layoutParams as MarginLayoutParams).setMargins(left, top, right, bottom)
    }
}
