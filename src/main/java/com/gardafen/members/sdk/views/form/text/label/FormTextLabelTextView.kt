/*
 * Shows a read-only form label built from a form field's style, with optional uppercasing, a
 * helper-text suffix, and link formatting. setText is the central path: it records the plain text,
 * shows the decorated text, then calls applyLinks to rebuild spans and applyTextStyle to restore
 * color and typography. Link spans either bold a phrase or report the link url to the screen
 * callbacks through setTitle. Touches either go to TextView's default handling or get a custom
 * press tint and click. When a screen reader is on and links exist, the click listener and a
 * context menu open links instead of span taps.
 */
package com.gardafen.members.sdk.views.form.text.label

import app.accessibility.LabelAccessibility
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.ContextMenu
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat
import com.gardafen.members.sdk.MainActivity as ActivityBase
import com.gardafen.members.sdk.SdkCore as GardafenSdk
import com.gardafen.members.sdk.data.FieldLayout2 as FieldLayout
import com.gardafen.members.sdk.data.FieldLink
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.TextStyle
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.views.form.text.field.container.FormDatePickerField
import com.gardafen.members.sdk.views.ActivatableClickableSpan
import app.fieldview.FieldRowView
import com.gardafen.members.sdk.views.FooterIconButtonView as FooterIconButton
import com.gardafen.members.sdk.views.TdFieldView
import com.gardafen.members.sdk.views.calendar.SelectionHeader
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelView as FormTextLabel
import field.FieldProperty
import field.FieldProperty.FieldPropertyType
import layouts.LayoutBindable
import layouts.LayoutRenderer
import app.fieldstate.PropertyAware
import formfield.FormTextFieldStyle
import app.ui.DimensionHelper as DensityUtils
import app.forms.TextValueFormatter
import app.forms.applyPadding
import java.util.Locale
import app.resources.Dimens
import app.resources.Drawables
import app.resources.Ids
import app.screens.ScreenCallbacks
import app.typography.FontFamily
import app.typography.HeadingStyles
import app.typography.TextAlignment2
import app.typography.TextStyler
import app.typography.TextTypography as Typography
import app.typography.TypographyStyles
import app.typography.toTypographyData
import app.ui.ClickableSpanMovement
import app.ui.ColorUtils as ColorResolver
import app.ui.ErrorDisplay
import app.ui.FontStyles
import app.ui.FormFieldView
import app.ui.ClickableSpanMovement as SpanTouchMovement
import app.ui.StyleTypefaceSpan
import app.ui.titleContainsLink

/**
 * Acts as a form field that never holds or returns a value; it only displays text, carries an
 * error flag and reacts to TEXT property changes.
 */
open class FormTextLabelTextView : AppCompatTextView, FormFieldView, PropertyAware, ErrorDisplay, LayoutBindable {
    /**
     * Stays null when the view is inflated through the attribute constructor, so the field's
     * links, click action and field-based focus rules do not apply.
     */
    private var tdField: FormField? = null
    /**
     * Assigned in every constructor and read by setText, applyTextStyle and the touch tint, so it
     * must exist before any text is set.
     */
    private lateinit var style: FormTextFieldStyle
    /**
     * Holds the text after uppercasing but without the helper suffix; getText returns this, not
     * what is displayed.
     */
    private var plainText: CharSequence = ""
    /**
     * Displayed as a bracketed suffix, for example plainText "NAME" with helper "optional" shows
     * "NAME (optional)".
     */
    var helperText: CharSequence? = null
        set(value) {
            field = value
            // Re-running setText with the stored plain text adds or removes the suffix; an empty
            // label is left untouched.
            if (!TextUtils.isEmpty(plainText)) {
                setText(plainText)
            }
        }

    /**
     * Returns null and setFieldValue ignores its input, so form collection gets nothing from a
     * label.
     */
    override fun getFieldValue(): String? = null

    override fun setFieldValue(value: Any?) {}

    private var isErrorStatus: Boolean = false

    /** The label is valid unless an error status was set on it. */
    override val isValid: Boolean
        get() = !isErrorStatus

    /**
     * Only changes isValid; nothing on screen is redrawn here.
     */
    override fun setErrorStatus(isError: Boolean) {
        isErrorStatus = isError
    }

    override val field: FormField?
        get() = tdField

    /**
     * Callers get a plain String without spans or helper suffix, while fullText below reads the
     * decorated text actually shown.
     */
    override fun getText(): CharSequence = plainText.toString()

    override fun getBottomMargin(): Int = resources.getDimensionPixelSize(Dimens.labelBottomMargin)

    private val fullText: CharSequence
        get() = super.getText()

    // The label handles touches itself only when it has a click action or sits in a known container
    private val canHandleTouch: Boolean
        get() {
            // Returns true when a click action exists or screen-reader link mode is on. Otherwise
            // it returns true if any link exists, and failing that it depends on the parent type,
            // with the two layout types counting only under their specific ids. For example, no
            // listener, screen reader off, no links and a FrameLayout parent gives false.
            if (tdField?.clickActionListener == null) {
                if (!isScreenReaderLinkMode()) {
                    if ((tdField?.links?.size ?: 0) > 0) {
                        return true
                    }
                    val p = parent
                    return when (p) {
                        is TdFieldView -> true
                        is FieldRowView -> true
                        is FormTextLabel -> true
                        is FooterIconButton -> true
                        is SelectionHeader -> true
                        is FormDatePickerField -> true
                        is RelativeLayout -> p.id == Ids.labelRelativeContainer
                        is LinearLayout -> p.id == Ids.labelLinearContainer
                        else -> false
                    }
                }
            }
            return true
        }

    /**
     * Needs both an active screen reader and at least one link; a label with no field is never in
     * this mode.
     */
    fun isScreenReaderLinkMode(): Boolean {
        return GardafenSdk.isScreenReaderEnabled() && (tdField?.links?.size ?: 0) > 0
    }

    private var screenCallbacks: ScreenCallbacks? = null
    /**
     * Shared by bindLayout, which sets what to draw, and onDraw, which paints it.
     */
    private val renderer: LayoutRenderer = LayoutRenderer(this)

    /**
     * The delegated constructor has already set text while screenCallbacks was still null, so link
     * branches that need callbacks were skipped then. When the style reports links,
     * FieldUtils.setLinks then supplies the plain text.
     */
    constructor(
        activity: ActivityBase, formField: FormField, vc: ScreenCallbacks
    ) : this(activity, formField) {
        this.screenCallbacks = vc
        if (style.hasLinks) {
            this.plainText = FieldUtils.setLinks(
                formField,
                this,
                -0xff9f04,
                vc, activity
            )
        }
    }

    /**
     * Builds a label with no form field: the style and accessibility delegate are created with a
     * null field.
     */
    @JvmOverloads
    constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle
    ) : super(context, attrs, defStyleAttr) {
        // Below API 26 a background drawable is applied explicitly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setBackgroundResource(Drawables.labelBackground)
        }
        this.style =
            FormTextFieldStyle(context, null)
        ViewCompat.setAccessibilityDelegate(
            this,
            LabelAccessibility(this, null)
        )
    }

    /**
     * The field and style are assigned before setText because setText and applyLinks read both.
     */
    constructor(
        context: Context,
        formField: FormField
    ) : super(context) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setBackgroundResource(Drawables.labelBackground)
        }

        this.tdField = formField
        // Back-references this view from the field.
        formField.view = this
        this.style =
            FormTextFieldStyle(context, formField)
        val text = TextValueFormatter.format(style.text)
        setText(text)

        applyTextStyle()

        gravity = when (style.alignment) {
            TextAlignment2.LEFT -> Gravity.START
            TextAlignment2.RIGHT -> Gravity.END
            TextAlignment2.CENTER -> Gravity.CENTER_HORIZONTAL
        }
        // Footer labels get no horizontal margin.
        val spacing =
            if (formField.isFooter) 0 else context.resources.getDimensionPixelSize(Dimens.labelHorizontalMargin)
        val layoutParams =
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(spacing, 0, spacing, 0)
        setLayoutParams(layoutParams)

        // For single-line or same-line styles this replaces the margin-bearing params above with
        // RelativeLayout params.
        applyLayoutParams()
        applyMaxLines()

        val fieldLayout = style.layout
        // Passes force as false to the renderer.
        if (fieldLayout != null) bindLayout(fieldLayout, false)
        val innerPadding = style.innerPadding
        if (innerPadding != null) applyPadding(innerPadding)

        // The field's own click action takes priority. Otherwise, in screen-reader link mode, a
        // single link whose text equals the field text, ignoring case, is opened. For example,
        // text "Terms" with one link "terms" calls setTitle with that link's url.
        this.setOnClickListener {
            if (formField.clickActionListener != null) {
                formField.clickActionListener!!.onClick(formField)
            } else {
                if (this.isScreenReaderLinkMode()) {
                    val title = formField.title
                    if (title != null && !formField.links.isNullOrEmpty() && formField.links.size == 1) {
                        if (formField.links[0].string.equals(
                                formField.text.toString(),
                                ignoreCase = true
                            )
                        ) {
                            screenCallbacks?.setTitle(formField.links[0].url)
                        }
                    }
                }
            }
        }

        // With no usable action, meaning both action and listener are absent or the action type is
        // empty, the label is focusable only if it has a title containing at least one non-bold
        // link; any other case is focusable.
        this.isFocusable =
            if ((formField.action == null && formField.clickActionListener == null) || formField.action?.type.isNullOrEmpty()) {
                formField.title != null && !formField.links.isNullOrEmpty() && formField.links.any {
                    it.url != "http://bold" && formField.titleContainsLink(
                        it
                    )
                }

            } else {
                true
            }

        // Replaces the delegate set by the attribute-free path with one that knows the field.
        ViewCompat.setAccessibilityDelegate(
            this,
            LabelAccessibility(this, formField)
        )
    }

    /**
     * Handles only TEXT. The new value is shown and copied into the field title, and the delegate
     * is rebuilt so accessibility reads the new title. It returns false for every other type so
     * the caller can handle them. This path needs a non-null field.
     */
    override fun handlesProperty(fieldProperty: FieldProperty): Boolean {
        when (fieldProperty.type) {
            FieldPropertyType.TEXT -> {
                with(fieldProperty.value) {
                    setText(this)
                    tdField!!.title = this
                    ViewCompat.setAccessibilityDelegate(
                        this@FormTextLabelTextView,
                        LabelAccessibility(this@FormTextLabelTextView, tdField)
                    )
                }
                return true
            }

            else -> {}
        }
        return false
    }

    override fun refresh() {}

    /**
     * Reapplies color and typography from the current style.
     */
    override fun commit() {
        applyTextStyle()
    }

    /**
     * Rebuilds spans over the currently displayed text without changing it.
     */
    fun refreshLinks() {
        applyLinks()
    }

    /**
     * In screen-reader link mode, flags the activity and lists each non-bold link as a menu item
     * that opens its url, followed by a Close item. The announcement is made even when only bold
     * links exist and the menu stays empty. The context must be the activity type for the cast to
     * hold.
     */
    override fun onCreateContextMenu(menu: ContextMenu) {
        if (GardafenSdk.isScreenReaderEnabled() && tdField!!.links.size > 0) {
            val activity = context as ActivityBase
            activity.linksMenuOpen = true
            activity.onLinksMenuOpened()
            menu.clear()

            val links = mutableListOf<FieldLink>()
            for (link in tdField!!.links) if (link.url != "http://bold") links.add(link)

            if (links.isNotEmpty()) {
                menu.setHeaderTitle(GardafenSdk.sdkHelper.getLocalizedString("Links"))

                for (link in links) {
                    menu.add(link.string).setOnMenuItemClickListener {
                        screenCallbacks?.setTitle(link.url)
                        true
                    }
                }

                menu.add(GardafenSdk.sdkHelper.getLocalizedString("Close"))
                    .setOnMenuItemClickListener {
                        menu.close()
                        true
                    }
            }
            announceForAccessibility(GardafenSdk.sdkHelper.getLocalizedString("Links menu open"))
        }

        super.onCreateContextMenu(menu)
    }

    override fun bindLayout(fieldLayout: FieldLayout, force: Boolean) {
        renderer.bind(fieldLayout, force)
    }

    /**
     * Renderer drawing wraps the text: its background goes under it and its overlay on top.
     */
    override fun onDraw(canvas: Canvas) {
        renderer.drawBehind(canvas)
        super.onDraw(canvas)
        renderer.drawOver(canvas)
    }

    /**
     * When disabled or unable to handle touches, it returns false so the parent receives the
     * event. Labels with links, or without a click action, use TextView's default handling so
     * spans work. So do labels inside TdFieldView, FieldRowView or the id-matched RelativeLayout.
     * Every other case gets a custom press behavior and the event is consumed.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (isEnabled && canHandleTouch) {
            if (tdField != null) {
                if (tdField!!.links.size > 0) {
                    return super.onTouchEvent(event)
                } else if (tdField!!.clickActionListener == null) {
                    return super.onTouchEvent(event)
                }
            }

            val p = parent
            if (p is TdFieldView || p is FieldRowView) {
                return super.onTouchEvent(event)
            }
            if (p is RelativeLayout && p.id == Ids.labelRelativeContainer) {
                return super.onTouchEvent(event)
            }

            // Uses super.setTextColor so the contrast tint is not stored in the style, letting any
            // other action restore the original color.
            when (event.action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> super.setTextColor(
                    ColorResolver.contrastColor(
                        style.textColor
                    )
                )

                else -> super.setTextColor(style.textColor)
            }

            if (event.action == MotionEvent.ACTION_UP) {
                callOnClick()
            }

            // Forwards the same event so those parents show their own press state.
            if (p is FormTextLabel) {
                p.handleTouch(event, false)
            } else if (p is FooterIconButton) {
                p.onTouchEvent(event)
            }

            return true
        }
        return false
    }

    /**
     * Non-empty input is uppercased with the default locale when the style asks, stored as
     * plainText, and then given the helper suffix. Empty input is stored as is. For example,
     * "name" with capitalization and helper "optional" displays "NAME (optional)" and stores
     * "NAME". Links are reapplied on every call, and styling is reapplied only for non-blank text.
     */
    override fun setText(valueText: CharSequence, type: TextView.BufferType) {
        var text: CharSequence
        if (!TextUtils.isEmpty(valueText)) {
            text = if (style.isCapitalized) {
                valueText.toString().uppercase(Locale.getDefault())
            } else {
                valueText
            }
            plainText = text
            val helperText = this.helperText
            if (helperText != null && !helperText.isBlank()) {
                text = String.format("%s (%s)", plainText, helperText)
            }
        } else {
            text = valueText
            plainText = valueText
        }
        super.setText(text, type)
        applyLinks()
        if (!text.isBlank()) {
            applyTextStyle()
        }
    }

    /**
     * Walks the field's links in order over a spannable copy of the displayed text. Links with a
     * null url are skipped. A link whose url is the bold marker and whose text is in the title
     * gets a bold span. The action-call or action-screen prefixes switch to plain text and stop
     * processing, discarding earlier spans. A lone link with the IsLink option replaces the text
     * with just the link string. Other links in the title become clickable spans in the label's
     * text color.
     */
    private fun applyLinks() {
        var newString: SpannableString
        if (fullText.isEmpty()) {
            return
        }
        newString = SpannableString(fullText)
        if (tdField != null && tdField!!.links != null) {
            for (link in tdField!!.links) {
                val url = link.url
                if (url == null) continue
                if (url == "http://bold" && tdField!!.title.contains(link.string)) {
                    movementMethod = LinkMovementMethod.getInstance()
                    // Only the first occurrence is styled; text not found is left unstyled.
                    val i = newString.toString().indexOf(link.string)
                    if (i != -1) {
                        newString.setSpan(
                            StyleTypefaceSpan(FontStyles.regularBodyFont().inBold().typeface),
                            i,
                            i + link.string.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                } else if (url.startsWith("http://gardafen/action/call") || url.startsWith("http://gardafen/action/screen")) {
                    // Action links are handled by the shared movement method on the unformatted text
                    movementMethod = ClickableSpanMovement.getInstance()
                    // Shows the unsuffixed plain text, so the helper text is not displayed in this
                    // case.
                    super.setText(plainText, TextView.BufferType.SPANNABLE)
                    return
                } else if (link.field != null && link.field.params.contains("TDFieldOptionIsLink") && screenCallbacks != null && tdField!!.links.size == 1) {
                    movementMethod = SpanTouchMovement()
                    // Here the visible text becomes only the link string, so the span covers all
                    // of it.
                    newString = SpannableString(link.string)
                    newString.setSpan(object : ActivatableClickableSpan(
                        -0xff9f04
                    ) {
                        // Span taps do nothing in screen-reader link mode, where the click
                        // listener and context menu open links instead.
                        override fun onClick(view: View) {
                            if (!isScreenReaderLinkMode()) {
                                screenCallbacks!!.setTitle(link.url)
                            }
                        }
                    }, newString.toString().indexOf(link.string), link.string.length + newString.toString().indexOf(link.string), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                } else if (link.field != null && screenCallbacks != null && tdField!!.title.contains(link.string)) {
                    movementMethod = SpanTouchMovement()
                    val span = object : ActivatableClickableSpan(style.textColor) {
                        override fun onClick(view: View) {
                            if (!isScreenReaderLinkMode()) {
                                screenCallbacks!!.setTitle(link.url)
                            }
                        }
                    }
                    val i = newString.toString().indexOf(link.string)
                    if (i != -1) {
                        newString.setSpan(span, i, link.string.length + i, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
            }
        }

        super.setText(newString, TextView.BufferType.SPANNABLE)
    }

    /**
     * Fields with the markdown option ignore every layer type change.
     */
    override fun setLayerType(layerType: Int, paint: Paint?) {
        val params = tdField?.params
        if (params != null && params.contains("TDFieldOptionMarkdown")) {
            return
        }

        super.setLayerType(layerType, paint)
    }

    /**
     * Storing the color in the style keeps it across applyTextStyle and the touch tint reset.
     */
    override fun setTextColor(textColor: Int) {
        super.setTextColor(textColor)
        style.textColor = textColor
    }

    /**
     * If the field declares a font style and has a layout, TextStyler applies the layout.
     * Otherwise the label uses body or large heading typography, with line height converted from
     * dp to px and optional bold. The font scale is capped at 1.2 when the field requests
     * limiting.
     */
    fun applyTextStyle() {
        super.setTextColor(style.textColor) // setting super text color because 'this' can be overridden for links

        var field = tdField
        // A field without a font style is treated as absent, so the default typography branch is
        // used.
        if (field != null && !FontFamily.hasFontStyle(field)) field = null

        if (field != null && field.layout != null) {
            TextStyler.apply(this, field.layout)
        } else {
            var effect: Typography = TypographyStyles.bodyRegular
            if (style.isHeaderFont) {
                effect = HeadingStyles.headingLarge
            }

            val lineHeight = effect.lineHeight
            if (lineHeight != null) {
                TextViewCompat.setLineHeight(this, DensityUtils.dpToPx(lineHeight.toInt()))
            }

            var data: TextStyle = effect.toTypographyData()
            if (style.isBold) {
                data = data.inBold()
            }

            if (TextStyle.limitFontScale(tdField)) TextStyle.setFont(this, data, 1.2f)
            else TextStyle.setFont(this, data)
        }
    }

    private fun applyLayoutParams() {
        // Wrap-content RelativeLayout params are used, aligned to the parent's right when the
        // style is right-aligned.
        if (style.isSingleLine || style.isSameLine) {
            val lp = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            if (style.isRightAligned) {
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            }
            setLayoutParams(lp)
        }
    }

    private fun applyMaxLines() {
        // The line count is applied only when a limit is enabled and a count exists; overflow is
        // cut with an end ellipsis.
        if (style.hasLineLimit) {
            val lineCount = style.lineCount
            if (lineCount != null) {
                maxLines = lineCount.toInt()
                ellipsize = TextUtils.TruncateAt.END
            }
        }
    }

    /**
     * Restyles immediately so the weight change is visible without another setText.
     */
    fun setBold(isBold: Boolean) {
        style.isBold = isBold
        applyTextStyle()
    }

    /** The label's text runs in the direction of the device's language. */
    fun applyTextDirection() {
        textDirection = View.TEXT_DIRECTION_LOCALE
    }
}
