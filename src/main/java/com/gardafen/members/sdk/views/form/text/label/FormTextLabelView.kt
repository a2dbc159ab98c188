/*
 * Shows a form field's label as a horizontal LinearLayout that holds the label text, an optional
 * icon on one side, and forwards taps to the field's click action listener. The constructor reads
 * a FormLabelFieldStyle built from the field to set layout params, icon, background, padding and
 * focusability, and registers itself as the field's view. While a click action listener exists,
 * touches dim the icon and a release fires the click. The reported value is the field text with
 * dollar signs removed, and error status calls go to a FormErrorBase.
 */
package com.gardafen.members.sdk.views.form.text.label

import accessibility.FieldAccessibilityDelegate as FormLabelAccessibilityDelegate
import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.view.ViewCompat
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.TextStyle
import formfield.FormLabelFieldStyle
import app.ui.DimensionHelper as DensityUtils
import app.forms.applyPadding
import app.resources.Dimens
import app.resources.Drawables
import app.ui.ColorUtils as ColorResolver
import app.ui.ErrorDisplay
import app.ui.FontStyles
import app.ui.FormErrorBase
import app.ui.FormFieldView
import app.ui.RoundedDrawableFactory
import app.ui.ViewUtils

@SuppressLint("ViewConstructor")
class FormTextLabelView(context: Context, tdField: FormField) :
    LinearLayout(context), FormFieldView, ErrorDisplay {
    /* Data */
    override val field: FormField = tdField
    /**
     * Holds the error status and message; the ErrorDisplay members at the bottom forward to it.
     */
    private val errorState = FormErrorBase()

    /* Views */
    @JvmField
    val labelView: FormTextLabelTextView = FormTextLabelTextView(context, tdField)
    private var iconView: ImageView? = null
    private val fieldConfig = FormLabelFieldStyle(context, tdField)

    /**
     * Null when the style gives no icon position or when the drawable view for the field's image
     * could not be created.
     */
    val image: ImageView? get() = iconView

    enum class IconSide {
        LEFT,
        RIGHT
    }

    init {
        tdField.view = this

        /* Single line and same line items wrap their content */
        if (fieldConfig.isSingleLine || fieldConfig.isSameLine) {
            // RelativeLayout params are used so that a right-aligned label can get the
            // ALIGN_PARENT_RIGHT rule; both sizes wrap content.
            val linearLayoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )

            if (fieldConfig.isRightAligned) {
                linearLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            }

            layoutParams = linearLayoutParams
        }

        // The label must be added before addIcon runs, because addIcon places the icon by the
        // label's child index.
        setupLabel()

        fieldConfig.iconPosition?.let { addIcon(it) }

        // A corner radius swaps in a rounded background in the style's background color; the
        // default label background further down is set only when no radius is configured.
        fieldConfig.cornerRadius?.let { radius ->
            background = RoundedDrawableFactory.create(
                context,
                radius.toFloat(),
                    fieldConfig.backgroundColor
            )
        }

        fieldConfig.innerPadding?.let { padding ->
            applyPadding(padding)
        }
        
        // Clicks reach the field's clickActionListener through the companion's handleClick; a
        // field without a listener makes the click a no-op.
        setOnClickListener { handleClick(this, it) }

        tdField.view = this

        // Footer labels with an image get vertical padding equal to the form field spacing, which
        // replaces any top and bottom inner padding and keeps the left and right values.
        if (fieldConfig.isFooter && fieldConfig.hasImage) {
            val padding = resources.getDimensionPixelSize(Dimens.form_field_spacing)
            setPadding(paddingLeft, padding, paddingRight, padding)
        }
        
        // Only labels with a bold link can take focus, and children are blocked from focus so the
        // whole label acts as one unit; the accessibility delegate gets the label text view to
        // describe it.
        this.isFocusable = fieldConfig.hasBoldLink
        this.descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        if (fieldConfig.cornerRadius == null) {
            this.setBackgroundResource(Drawables.form_label_background)
        }
        ViewCompat.setAccessibilityDelegate(this, FormLabelAccessibilityDelegate(this, tdField, labelView))
    }

    /* Add an icon view to the label view */
    private fun addIcon(side: IconSide) {
        // When no drawable view can be built, nothing is added and iconView is set to null below.
        val icon = ViewUtils.createDrawableView(context, field.image)

        if (icon != null) {
            icon.setColorFilter(ColorResolver.resolveNamedColor(context, field.color))

            // The icon's layout params are expected to already be LinearLayout params, because
            // gravity and margins are set on them.
            val iconLp = icon.layoutParams as LayoutParams
            var width: Int
            // The fax option takes precedence over the adjust option, and the adjust option also
            // moves the icon down by 1dp; with neither option the standard label icon margin is
            // used.
            if (field.params.contains("TDFieldOptionLabelFax")) {
                width = resources.getDimensionPixelSize(Dimens.fax_icon_margin)
            } else {
                if (field.params.contains("TDFieldOptionAdjustIcon")) {
                    width = resources.getDimensionPixelSize(Dimens.adjusted_icon_margin)
                    iconLp.topMargin = DensityUtils.dpToPx(1)
                } else {
                    width = resources.getDimensionPixelSize(Dimens.label_icon_margin)
                }
            }

            applyIconMargin(side, iconLp, width)
            iconLp.gravity = Gravity.CENTER_VERTICAL

            val labelIndex = indexOfChild(labelView)
            // A left icon takes the label's index and pushes the label one place right; a right
            // icon goes just after it. For a label at index 0, LEFT gives icon 0 and label 1, and
            // RIGHT gives icon 1.
            val iconIndex = if (side == IconSide.LEFT) labelIndex else labelIndex + 1
            addView(icon, iconIndex)
        }

        iconView = icon
    }

    /* Setup the label portion of this view */
    private fun setupLabel() {
        /* Layout */
        val lp = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        lp.setMargins(0, 0, 0, 0)
        labelView.layoutParams = lp

        /* Label content */
        labelView.text = fieldConfig.label
        labelView.setTextColor(fieldConfig.textColor)
        labelView.applyTextStyle()

        applyFont()
        addView(labelView)
    }

    /**
     * Returns null for empty text; otherwise every "$" is removed, so "$12.50" becomes "12.50".
     */
    override fun getFieldValue(): String? {
        return if (field.text.isEmpty()) {
            null
        } else {
            field.text.replace("$", "")
        }
    }

    /**
     * A label holds no editable value, so incoming values are ignored.
     */
    override fun setFieldValue(value: Any?) {
        return
    }

    override fun refresh() {
        return
    }

    /**
     * Committing only reapplies the label font.
     */
    override fun commit() {
        applyFont()
    }

    /**
     * The margin goes on the side that faces the label, which leaves the gap between icon and
     * text.
     */
    private fun applyIconMargin(side: IconSide, iconLp: LayoutParams, width: Int) {
        /* Apply left/right margins depending on the side the icon will display */
        when (side) {
            IconSide.LEFT -> iconLp.rightMargin = width
            IconSide.RIGHT -> iconLp.leftMargin = width
        }
    }

    /**
     * The header option takes precedence over the medium header option. Both use the field header
     * font, and the full header also gets a -6dp top padding that pulls the text up.
     */
    private fun applyFont() {
        val headerFont = FontStyles.fieldHeaderFont()
        if (field.params.contains("TDFieldOptionFontHeader")) {
            TextStyle.setFont(labelView, headerFont)
            labelView.setPadding(0, DensityUtils.dpToPx(-6), 0, 0)
        } else if (field.params.contains("TDFieldOptionFontMediumHeader")) {
            TextStyle.setFont(labelView, headerFont)
        } else {
            labelView.applyTextStyle()
        }
    }

    /**
     * Pressed icons drop to 45% opacity; labels without an icon are not affected.
     */
    private fun setPressedState(pressed: Boolean) {
        if (pressed) {
            iconView?.alpha = 0.45f
        } else {
            iconView?.alpha = 1.0f
        }
    }

    override fun getBottomMargin(): Int {
        return resources.getDimensionPixelSize(Dimens.form_field_spacing)
    }

    /**
     * With a listener set, every event is consumed. DOWN and MOVE dim the icon, and any other
     * action, such as UP or CANCEL, restores it. The click fires only on UP and only when
     * performClick is true. Without a listener, the event goes to the default View handling.
     */
    fun handleTouch(e: MotionEvent, performClick: Boolean): Boolean {
        if (field.clickActionListener != null) {
            if (e.action == MotionEvent.ACTION_DOWN || e.action == MotionEvent.ACTION_MOVE) {
                setPressedState(true)
            } else {
                setPressedState(false)
            }

            if (e.action == MotionEvent.ACTION_UP && performClick) {
                callOnClick()
            }
            return true
        }

        return super.onTouchEvent(e)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        return handleTouch(e, true)
    }
    
    // FormErrorBase delegation - implement ErrorDisplay interface
    override fun setErrorStatus(error: Boolean) {
        errorState.setErrorStatus(error)
    }

    override fun setErrorMessage(message: String?) {
        errorState.setErrorMessage(message)
    }

    override val isValid: Boolean
        get() = errorState.isValid

    companion object {
        private fun handleClick(
            labelView: FormTextLabelView,
            view: View
        ) {
            // Passes the field itself to its listener, and does nothing when the field has none.
            val tdfield: FormField = labelView.field
            if (tdfield.clickActionListener != null) {
                tdfield.clickActionListener!!.onClick(tdfield)
            }
        }
    }
}
