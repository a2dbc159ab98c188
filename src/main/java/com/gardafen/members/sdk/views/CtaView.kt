/*
 * Shows a form field as a tappable call-to-action row inflated from ctaLayout: a left icon, label,
 * sub-label, right icon and a progress spinner. Text, images, fonts and colors come from a
 * CallToActionItem built over the field and a ColorProvider. The companion's bindField creates the
 * view and hands it to FieldRenderer. onStart and onFinish bracket a loading phase: onStart swaps
 * the icon for the spinner and disables the view, and onFinish reverses this, both animated under
 * a shared scene root. The background is a state drawable whose state changes blend the label
 * colors.
 */
package com.gardafen.members.sdk.views

import accessibility.FieldAccessibilityDelegate
import android.animation.ArgbEvaluator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.transition.TransitionManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.ViewCompat
import colors.ColorProvider
import app.ui.ColorUtils
import colors.ColorSet
import colors.ThemedColorManager
import com.gardafen.members.sdk.SdkCore as GardafenSdk
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.utils.ButtonKind
import com.gardafen.members.sdk.utils.JsonStyleApplier
import com.gardafen.members.sdk.utils.StateDrawable.State
import com.gardafen.members.sdk.views.spinner.ProgressSpinner
import app.forms.ConstraintUtils
import app.ui.DimensionHelper as DensityUtils
import app.forms.StringResources
import app.forms.applyTypography
import app.forms.boxIfValid
import app.forms.setTextOrHide
import com.gardafen.members.sdk.R
import palettes.getPaletteFor
import palettes.paletteName
import theme.ColorRole
import app.typography.DimensionType
import app.typography.FieldRenderer
import app.typography.Spacing
import app.typography.TextAlignment2
import app.ui.ActionListener
import app.ui.FormFieldView as FieldView
import app.ui.buildStateList
import app.ui.findParentGroup
import kotlin.math.ceil
import kotlin.math.roundToInt

@SuppressLint("ViewConstructor")
open class CtaView @JvmOverloads constructor(
    context: Context,
    private val tdField: FormField,
    private var compact: Boolean = false,
    colorManager: ColorProvider = buildColorSet(context, tdField)
) : ConstraintLayout(context), FieldView, ActionListener {

    companion object {
        private val spinnerRadius = DensityUtils.dpToPx(16)
        private val spinnerThickness = DensityUtils.dpToPx(2f)
        private val gap = DensityUtils.dpToPx(8)
        private val inset = DensityUtils.dpToPx(24)
        private val verticalPadding = DensityUtils.dpToPx(8)

        /**
         * Builds a CtaView for field and lets FieldRenderer.placeField put it into root at
         * position, returning that call's result; padding is applied only when root is a
         * ConstraintLayout.
         */
        fun bindField(context: Context, root: ViewGroup, field: FormField, position: Int): Boolean {
            val button = CtaView(context, field)
            val consumed = FieldRenderer.placeField(context, root, position, button, field)
            if (root is ConstraintLayout) {
                FieldRenderer.applyPadding(context, field)
            }
            return consumed
        }

        /**
         * Parses the field's color, its text color and the layout's background color when a layout
         * is present, keeps the border color as given, and looks up a palette, passing a missing
         * palette name as an empty string.
         */
        private fun buildColorSet(context: Context, tdField: FormField): ColorProvider {
            val layout = tdField.layout
            val primary = StringResources.parseColor(tdField.color, context)
            val secondary = StringResources.parseColor(tdField.textColor, context)
            val surface = layout?.backgroundColor?.let { color ->
                StringResources.parseColor(color, context)
            }
            val strokeColor = layout?.borderColor
            val palette = getPaletteFor(tdField.paletteName ?: "")
            val colorSet = ColorSet(primary, secondary, surface, strokeColor, palette)
            return ColorResolver(colorSet, context)
        }
    }

    override val field: FormField
        get() = tdField

    /**
     * applyLayout writes margins into this object and then sets it as layoutParams; a subclass
     * that sets it to null makes applyLayout return without changing the layout.
     */
    @JvmField
    protected var linearLayoutParams: LinearLayout.LayoutParams? = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
    )

    override fun getBottomMargin(): Int = resources.getDimensionPixelSize(R.dimen.ctaBottomMargin)

    /**
     * Saved by onStart and restored by onFinish; until onStart runs, it holds the value from
     * construction, before init applies style.isInactive.
     */
    private var wasEnabled: Boolean = isEnabled

    private val argbEvaluator = ArgbEvaluator()

    private val style = CallToActionItem(context, tdField, colorManager)
    private val iconLeft: ImageView
    val icon: ImageView
    val label: TextView
    private val subLabelView: TextView
    protected val spinner: ProgressSpinner

    /**
     * The ancestor with id sceneRootId, else the direct parent. Lazy caches the first result, null
     * included, so the root found at the first onStart or onFinish is kept from then on.
     */
    private val sceneRootForTransition: ViewGroup? by lazy {
        findParentGroup(R.id.sceneRootId) ?: (parent as? ViewGroup)
    }

    val bgColor: Int
        get() = style.backgroundColor

    /**
     * Screen coordinates of the spinner's top-left, shifted by half the radius: at 2x density the
     * radius is 32px, so a spinner at (100, 200) gives (116, 216).
     */
    val spinnerCenterLocation: FloatArray
        get() {
            val offset = spinnerRadius / 2f
            val location = intArrayOf(0, 0)
            spinner.getLocationOnScreen(location)
            return floatArrayOf(location[0] + offset, location[1] + offset)
        }

    init {
        inflate(context, R.layout.ctaLayout, this)
        iconLeft = findViewById(R.id.gardafen_id_cta_icon_left)
        icon = findViewById(R.id.gardafen_id_cta_icon)
        label = findViewById(R.id.gardafen_id_cta_label)
        subLabelView = findViewById(R.id.gardafen_id_cta_sub_label)
        val cta_flow = findViewById<Flow>(R.id.gardafen_id_cta_flow)
        spinner = findViewById(R.id.gardafen_id_cta_spinner)

        // link the field to this view
        tdField.view = this

        // set contentDescription value from buildButtonName
        applyContentDescription()

        // reserve room for the spinner on both sides so the text stays centered
        val padding = ceil((spinnerRadius + gap + inset * 2) / 2f).roundToInt()
        val paddingVertical = verticalPadding
        // At 2x density the spinner radius, gap and twice the inset sum to 32 + 16 + 96 = 144 px,
        // so each side gets 72 px. When the style has an icon, setIconLeft just below resets the
        // left padding to 0, so this call must come first.
        setPadding(padding, paddingVertical, padding, paddingVertical)
        clipToPadding = false

        // set icon and texts
        style.iconRes?.let {
            setIconLeft(it)
        }
        updateIcon()
        updateLabel()
        updateSubLabel()
        updateSpinner()

        applyLayout()

        // style the UI
        setBackgroundColor(style.backgroundColor)
        // A click passes the field to its clickActionListener; with no listener set, a click does
        // nothing.
        setOnClickListener {
            tdField.clickActionListener?.onClick(tdField)
        }
        icon.rotation = style.rotation
        icon.setColorFilter(style.tintColor)
        // A View keeps a single labelFor id, so each setLabelFor replaces the previous one; the
        // update methods above each set their own, and this later call leaves the icon's id.
        setLabelFor(icon.id)

        isEnabled = !style.isInactive

        style.elevation?.let {
            elevation = it.toFloat()
        }
        style.textAlign?.let {
            setTextAlign(it)
        }

        applyJsonStyle()

        val delegate = FieldAccessibilityDelegate(this, tdField, label)
        ViewCompat.setAccessibilityDelegate(this, delegate)
    }

    /**
     * Reports the vertical middle as the baseline, for example 48 for a 96 px tall button; before
     * measuring, it is 0.
     */
    override fun getBaseline(): Int {
        return (measuredHeight / 2f).roundToInt()
    }

    /**
     * Must alternate with onFinish: a second onStart before onFinish saves the already-disabled
     * state, so onFinish would then leave the button disabled. The transition starts before the
     * visibility changes so that they animate.
     */
    override fun onStart() {
        beginTransition()
        icon.visibility = View.GONE
        spinner.visibility = View.VISIBLE
        wasEnabled = isEnabled
        isEnabled = false

        announceForAccessibility(GardafenSdk.sdkHelper.getLocalizedString("Loading."))
    }

    /**
     * The icon returns only if it holds a drawable, so a button without an image stays without an
     * icon after loading.
     */
    override fun onFinish() {
        beginTransition()
        if (icon.drawable != null) {
            icon.visibility = View.VISIBLE
        }
        spinner.visibility = View.GONE
        isEnabled = wasEnabled
    }

    override fun getFieldValue(): String? {
        return null
    }

    override fun setFieldValue(value: Any?) {}

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (isEnabled) {
            super.onTouchEvent(event)
        }
        else {
            false
        }
    }

    /**
     * Reloads both images without changing the icons' visibility, unlike updateIcon, then
     * refreshes the layout and both texts from style.
     */
    override fun commit() {
        applyLayout()
        style.imageRes?.let {
            icon.setImageResource(it)
        }
        style.iconRes?.let {
            iconLeft.setImageResource(it)
        }
        updateLabel()
        updateSubLabel()
    }

    override fun refresh() {
    }

    /**
     * Builds the background from bgColor, the style's color. With a left icon it uses the header
     * drawable; otherwise it uses a rounded state-list drawable whose state changes drive
     * applyStateColors.
     */
    override fun setBackgroundColor(color: Int) {
        if (style.iconRes != null) {
            setBackgroundResource(R.drawable.sdk_input_header)
        } else {
            val sdk = Build.VERSION.SDK_INT
            if (sdk >= Build.VERSION_CODES.O) {
                defaultFocusHighlightEnabled = false
            }
            // settings buttons are only rounded when they have both a corner radius and a border
            val useRoundedCorners =
                this !is SettingsButtonView || tdField.layout?.run {
                    cornerRadius != null && cornerRadius > 0f &&
                        borderThickness != null && borderThickness.toFloat() > 0f
                } == true
            val styleMenuRadius =
                tdField.layout?.cornerRadius?.let { DensityUtils.dpToPx(it) } ?: 0f
            // Chat-styled fields use the chat bubble radius; otherwise the layout radius is used
            // when positive (6 dp at 2x density gives 12 px), else Spacing.smallPadding.
            val radius = if (useRoundedCorners) {
                val chatStyle = tdField.params?.contains("TDFieldOptionStyleChat") == true
                if (chatStyle) TextAlignment.cornerRadius else if (styleMenuRadius > 0f) styleMenuRadius else Spacing.smallPadding
            } else {
                0f
            }
            val bg = buildStateList(bgColor, radius, tdField.layout)
            bg.addStateListener { state, progress ->
                applyStateColors(state, progress)
            }
            background = bg
        }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        label.isEnabled = enabled
    }

    fun setProgress(value: Int) {
        spinner.progress = value
    }

    /**
     * Footers, compact buttons and TDFieldOptionZeroPadding drop the horizontal margin. Field
     * padding is converted from dp and added: with padding.left of 4 dp at 2x density and a 32 px
     * dimen, the left margin is 8 + 32 = 40 px. The bottom margin is the field padding alone.
     */
    private fun applyLayout() {
        val params = linearLayoutParams ?: return
        var horizontalMargin = resources.getDimensionPixelSize(R.dimen.ctaHorizontalMargin)
        if (tdField.isFooter || compact ||
            tdField.params?.contains("TDFieldOptionZeroPadding") == true
        ) {
            horizontalMargin = 0
        }
        // Compact buttons use a fixed 15 dp; otherwise the field's topMargin is added as it
        // stands, without dp conversion.
        val topMargin = if (compact) DensityUtils.dpToPx(15) else tdField.topMargin
        params.setMargins(
            DensityUtils.dpToPx(tdField.padding.left).roundToInt() + horizontalMargin,
            DensityUtils.dpToPx(tdField.padding.top).roundToInt() + topMargin,
            horizontalMargin + DensityUtils.dpToPx(tdField.padding.right).roundToInt(),
            DensityUtils.dpToPx(tdField.padding.bottom).roundToInt()
        )
        // Chat style replaces both side margins with fixed metrics: the left becomes 2 × 12 dp +
        // 48 dp = 72 dp (144 px at 2x), and the right becomes 2 × 8 dp.
        if (tdField.params?.contains("TDFieldOptionStyleChat") == true) {
            params.leftMargin = TextAlignment.iconMargin * 2 + TextAlignment.iconSize
            params.rightMargin = TextAlignment.marginLabel * 2
        }
        val layout = tdField.layout
        // A DP height in the layout sets the minimum height; any other type, or no layout, falls
        // back to ctaMinHeight.
        minHeight = if (layout != null && layout.height?.type == DimensionType.DP) {
            DensityUtils.dpToPx(layout.height.value).roundToInt()
        } else {
            resources.getDimensionPixelSize(R.dimen.ctaMinHeight)
        }
        layoutParams = params
    }

    /**
     * Picks a target text color per drawable state. PRIMARY and SECONDARY kinds get fixed colors
     * when pressed, focused or disabled, other kinds keep the label's current color, and any other
     * state returns to style.textColor.
     */
    private fun applyStateColors(state: State, progress: Float) {
        val isPrimary = style.background == ButtonKind.PRIMARY
        val isSecondary = style.background == ButtonKind.SECONDARY
        val labelColor = label.currentTextColor
        val sublabelColor = subLabelView.currentTextColor
        val color = when (state) {
            State.PRESSED ->
                if (isPrimary) {
                    Color.WHITE
                } else if (isSecondary) {
                    0xFF3E267F.toInt()
                } else {
                    labelColor
                }

            State.FOCUSED ->
                if (isPrimary || isSecondary) {
                    0xFF3E267F.toInt()
                } else {
                    labelColor
                }

            State.DISABLED ->
                if (isPrimary) {
                    0xFF696B6B.toInt()
                } else if (isSecondary) {
                    0xFFB1B3B3.toInt()
                } else {
                    labelColor
                }

            else ->
                style.textColor
        }
        // Colors change only while the label differs from the target. Each call blends from the
        // current color, so a progress of 0.5 lands halfway; the sub-label blends from its own
        // current color toward the same target.
        if (labelColor != color) {
            val labelBlend = argbEvaluator.evaluate(progress, labelColor, color) as Int
            val sublabelBlend = argbEvaluator.evaluate(progress, sublabelColor, color) as Int
            label.setTextColor(labelBlend)
            subLabelView.setTextColor(sublabelBlend)
        }
    }

    /**
     * Drops the left padding set in init so the icon sits at the edge, then tints the icon with
     * the field color when that color is not blank.
     */
    private fun setIconLeft(id: Int) {
        setPadding(0, paddingTop, paddingRight, paddingBottom)
        iconLeft.apply {
            visibility = View.VISIBLE
            setImageResource(id)
            tdField.color
                ?.run { ifBlank { null } }
                ?.let { color ->
                    val tintColor = ColorUtils.resolveNamedColor(context, color)
                    setColorFilter(tintColor)
                }
        }
    }

    /**
     * Edits a clone of the current constraints. CENTER packs the chain headed by the left icon and
     * biases both texts to the middle; LEFT and RIGHT keep a spread chain with a bias of 0 or 1.
     */
    protected fun setTextAlign(textAlign: TextAlignment2) {
        val constraints = ConstraintSet()
        constraints.clone(this)
        var chainStyle = ConstraintSet.CHAIN_SPREAD
        val horizontalBias = when (textAlign) {
            TextAlignment2.RIGHT -> 1f
            TextAlignment2.CENTER -> {
                chainStyle = ConstraintSet.CHAIN_PACKED
                0.5f
            }

            TextAlignment2.LEFT -> 0f
        }
        constraints.setHorizontalChainStyle(R.id.gardafen_id_cta_icon_left, chainStyle)
        constraints.setHorizontalBias(R.id.gardafen_id_cta_label, horizontalBias)
        constraints.setHorizontalBias(R.id.gardafen_id_cta_sub_label, horizontalBias);
        constraints.applyTo(this)
        ConstraintUtils.applyTo(constraints, this)
    }

    private fun beginTransition() {
        sceneRootForTransition?.let { sceneRoot ->
            TransitionManager.beginDelayedTransition(sceneRoot)
        }
    }

    /**
     * Sets the description only when isFirstLaunch is true and style yields a name; otherwise any
     * existing description stays.
     */
    private fun applyContentDescription() {
        if (GardafenSdk.isFirstLaunch) {
            val name = style.buildButtonName()
            name?.let {
                contentDescription = it
            }
        }
    }

    private fun updateIcon() {
        style.imageRes?.let {
            icon.setImageResource(it)
            icon.visibility = View.VISIBLE
        } ?: run {
            icon.visibility = View.GONE
        }
    }

    private fun updateLabel() {
        label.applyTypography(style.font)
        label.setTextOrHide(style.heading)
        label.setTextColor(style.textColor)
        setLabelFor(label.id)
    }

    private fun updateSpinner() {
        updateSpinnerColor()
        spinner.thickness = spinnerThickness
        setLabelFor(spinner.id)
    }

    private fun updateSubLabel() {
        subLabelView.setTextOrHide(style.subtitle)
        subLabelView.applyTypography(style.headerFont)
        subLabelView.setTextColor(style.defaultTextColor)
        setLabelFor(subLabelView.id)
    }

    /**
     * Runs after the rest of the init styling, passing any JSON from getUiTimerValues to a
     * JsonStyleApplier over this view.
     */
    private fun applyJsonStyle() {
        style.getUiTimerValues()?.let { json ->
            JsonStyleApplier(this, json)
        }
    }

    private fun updateSpinnerColor() {
        // The spinner color depends only on whether backgroundColor is -1.
        spinner.color = if (style.backgroundColor == -1) 0xFFB1B3B3.toInt() else 0xFF696B6B.toInt()
    }

    /**
     * Pushes only a non-null heading and subtitle to the views, so a null one leaves the old text
     * showing.
     */
    fun setText(title: String) {
        style.setText(title)
        style.heading?.let {
            label.setTextOrHide(it)
        }
        style.subtitle?.let {
            subLabelView.setTextOrHide(it)
        }
    }

    /**
     * Colors from ColorProvider.DEFAULTS for the palette win. Only when that yields null does TEXT
     * fall back to the field text color, and BACKGROUND to the layout background, then the field
     * color, then white. Other roles go to ThemedColorManager.
     */
    class ColorResolver(colorSet: ColorSet, context: Context)
        : ThemedColorManager(colorSet, context) {

        override fun getColor(colorName: ColorRole): Int {
            return ColorProvider.DEFAULTS.resolveColor(
                context,
                colorName,
                palette
            ) ?: run {
                when (colorName) {
                    ColorRole.TEXT ->
                        colorSet.fieldTextColor?.boxIfValid() ?: Color.WHITE

                    ColorRole.BACKGROUND ->
                        colorSet.layoutBackgroundColor?.boxIfValid()
                            ?: colorSet.fieldColor?.boxIfValid()
                            ?: Color.WHITE

                    else ->
                        super.getColor(colorName)
                }
            }
        }
    }

    /**
     * Metrics, in pixels, that line a chat-styled button (TDFieldOptionStyleChat) up with the chat
     * bubbles: the bubble's corner radius, the avatar icon's size and the margin on each side of
     * it, and the margin beside a bubble's label. Nested here because, in this build's Android
     * classes, View's own TextAlignment annotation hides any other TextAlignment from a View.
     */
    private object TextAlignment {
        val cornerRadius = DensityUtils.dpToPx(16f)
        val iconSize = DensityUtils.dpToPx(48)
        val iconMargin = DensityUtils.dpToPx(12)
        val marginLabel = DensityUtils.dpToPx(8)
    }
}
