/*
 * A FrameLayout that shows an image for a form field, with a spinner while the image loads, an
 * optional title behind it and a stroke border drawn over its children. The field constructor
 * reads the field's options, layout and padding to set layout params, the shape, the border and
 * the background, then starts loading the field's image. loadImage wraps ImageLoader in onStart
 * and onFinish, which switch the spinner and the title's alpha. updateBorderRect has to run again
 * whenever the size or the stroke changes, because dispatchDraw draws from the cached rect.
 * onMeasure makes circles square and, for other shapes with a ratio, derives the height from the
 * width.
 */
package com.gardafen.members.sdk.views

import com.gardafen.members.sdk.SdkCore
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Size
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.forms.AUTO_ROUND_OUTLINE
import app.forms.FieldDefaults
import app.forms.applyTypography
import app.forms.StringResources.parseColor
import app.ui.DimensionHelper.dpToPx
import app.forms.roundedOutline
import app.forms.setTextAlign
import app.image.ImageLoadListener
import app.image.ImageLoader
import app.image.LoadCallback
import app.resources.Dimens
import app.typography.ButtonStyles
import app.typography.DimensionType
import app.typography.FieldRenderer
import app.typography.TextAlignment2
import app.typography.TextTypography
import app.ui.ActionListener
import app.ui.FormFieldView as FieldView
import app.ui.TdLog
import app.ui.ColorUtils
import com.gardafen.members.sdk.data.BorderStyle
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.spinner.ProgressSpinner
import kotlin.math.roundToInt
import kotlin.properties.Delegates

class WebImageView: FrameLayout, FieldView, ActionListener {
    interface OnImageLoadedListener {
        fun onImageLoaded()
    }

    companion object Companion {
        /**
         * Forwards the click to the field's click action listener; if there is no listener,
         * nothing happens.
         */
        private fun handleClick(field: FormField, view: View) {
            field.clickActionListener?.onClick(field)
        }

        /**
         * Builds the view from the field and places it at the given index. Padding is applied only
         * when the root is a ConstraintLayout. Always returns true.
         */
        fun attach(
            context: android.content.Context,
            root: ViewGroup,
            field: FormField,
            index: Int
        ): Boolean {
            val view = WebImageView(context, field)
            FieldRenderer.ViewPlacer.addToParent(view, root, index)
            if (root is ConstraintLayout) {
                FieldRenderer.ViewPlacer.applyPadding(context, field)
            }
            return true
        }
    }

    private val imageView = ImageView(context)

    private val progressSpinner = ProgressSpinner(context)

    override var field: FormField? = null
        private set

    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val borderRect = RectF()

    private var cornerRadius = 0f

    private var onImageLoadedListener: OnImageLoadedListener? = null

    /**
     * Setting this to true installs the round outline and clipping. Setting it back to false
     * leaves them in place.
     */
    var isCircleShape: Boolean by Delegates.observable(false) { _, _, newValue ->
        if (newValue) {
            outlineProvider = AUTO_ROUND_OUTLINE
            clipToOutline = true
        }
    }

    var scaleType: ImageView.ScaleType
        get() = imageView.scaleType
        set(value) {
            imageView.scaleType = value
        }

    private var titleView: TextView? = null

    /**
     * The XML path always makes a circle and has no field, so addSpinner falls back to the primary
     * color.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        isCircleShape = true
        initViews()
        // FrameLayout skips onDraw by default; this lets it run.
        setWillNotDraw(false)
    }

    constructor(context: Context, field: FormField) : super(context) {
        // The field is set before initViews so that addSpinner can read the field's colors.
        this.field = field
        field.view = this
        initViews()
        // A click listener is attached only when the field has an action.
        if (field.action != null) {
            setOnClickListener {
                handleClick(field, it)
            }
        }
        applyLayout(field)
        // The corner radius is kept in px so dispatchDraw can use it directly.
        this.cornerRadius = field.layout?.cornerRadius?.let { dpToPx(it) } ?: 0f
        // The circle option wins over a corner radius; cornerRadius is then used only by the
        // non-circle border path in dispatchDraw.
        if (field.params?.contains("TDFieldOptionIsCircleShape") == true) {
            isCircleShape = true
        } else if (cornerRadius > 0f) {
            outlineProvider = roundedOutline(cornerRadius)
            clipToOutline = true
        }
        field.layout?.let { layout ->
            BorderStyle.fromLayoutOrNull(layout)?.let { border ->
                setBorder(border)
            }
            layout.backgroundColor?.let { bg ->
                parseColor(bg, context)?.let { color ->
                    setBackgroundColor(color)
                }
            }
        }
        field.title?.takeIf { it.isNotEmpty() }?.let { title ->
            ensureTitleView().text = title
        }
        field.image.takeIf { it.isNotEmpty() }?.let {
            // The public-URL option is passed to the loader as the isPublic flag.
            loadImage(it, null,  field.params?.contains("TDFieldOptionIsPublicUrl") == true)
        }
        setWillNotDraw(false)

    }

    private fun initViews() {
        addImageView()
        addSpinner()
        // The stroke style makes the border an outline instead of a filled shape.
        borderPaint.style = Paint.Style.STROKE
    }

    private fun addImageView() {
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(imageView)
    }

    private fun addSpinner() {
        progressSpinner.visibility = View.GONE
        val size = resources.getDimensionPixelSize(Dimens.spinner_size)
        val params =
            LayoutParams(size, size).apply {
                gravity = Gravity.CENTER
            }
        // The spinner color comes from the parsed text color, then from the layout's border color,
        // then from the theme's primary color.
        val parsedColor =
            field?.textColor?.let { parseColor(it, context) } ?: field?.layout?.borderColor
        progressSpinner.color = parsedColor ?: ColorUtils.primaryColor(context)
        addView(progressSpinner, params)
    }

    private fun applyLayout(field: FormField) {
        val defaultSize = parseSize(field)
        // The layout's aspect ratio comes first. Otherwise it is derived from the parsed size, so
        // 200x100 gives 2.0 and 0x0 gives 0.
        val ratio = field.layout?.aspectRatio ?: defaultSize?.let {
            if (it.width == 0 && it.height == 0) 0f else it.width.toFloat() / it.height.toFloat()
        }
        this.aspectRatio = ratio

        val params: LinearLayout.LayoutParams
        val marginHorizontal: Int
        if (field.params?.contains("TDFieldOptionEdgeToEdge") == true) {
            // Full width with a height of 0. The real height comes from the ratio or circle branch
            // in onMeasure.
            params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0)
            marginHorizontal = 0
        } else {
            // Only DP dimensions are used here. Any other type yields null, and then both values
            // fall back to the parsed size or the default.
            val layoutWidth = field.layout?.width?.let {
                if (it.type == DimensionType.DP) {
                    dpToPx(it.value).roundToInt()
                } else {
                    null
                }
            }
            val layoutHeight = field.layout?.height?.let {
                if (it.type == DimensionType.DP) {
                    dpToPx(it.value).roundToInt()
                } else {
                    null
                }
            }
            // A layout of 100dp by 50dp at density 2 gives 200x100 px. If only one side is DP, the
            // fallback size is used.
            val resolvedSize = if (layoutWidth != null && layoutHeight != null) {
                Size(layoutWidth, layoutHeight)
            } else {
                defaultSize ?: FieldDefaults.defaultSize
            }
            params = LinearLayout.LayoutParams(resolvedSize.width, resolvedSize.height)
            marginHorizontal = resources.getDimensionPixelSize(Dimens.field_side_margin)
        }
        // A left or right option adds the side margin and that side's padding and aligns the view
        // to that edge. Otherwise the view is centered and horizontal padding is ignored.
        if (field.params?.contains("TDFieldOptionLeft") == true) {
            params.leftMargin = marginHorizontal + dpToPx(field.padding.left).roundToInt()
            params.gravity = Gravity.START
        } else if (field.params?.contains("TDFieldOptionRight") == true) {
            params.rightMargin = marginHorizontal + dpToPx(field.padding.right).roundToInt()
            params.gravity = Gravity.END
        } else {
            params.gravity = Gravity.CENTER_HORIZONTAL
        }
        // field.topMargin is added as is, with no dp conversion.
        params.topMargin = dpToPx(field.padding.top).roundToInt() + field.topMargin
        params.bottomMargin = dpToPx(field.padding.bottom).roundToInt()
        layoutParams = params
    }

    /**
     * Defaults to white text, centered alignment and the bold button style, and the title fills
     * the whole frame.
     */
    private fun createTitleView(): TextView {
        val textView = TextView(context)
        val textColor = field?.textColor?.let { parseColor(it, textView.context) } ?: Color.WHITE
        val textAlign = field?.layout?.textAlign ?: TextAlignment2.CENTER
        val textStyle =
            field?.layout?.let { TextTypography.fromData(it) }
                ?: ButtonStyles.buttonBold

        textView.setTextColor(textColor)
        textView.setTextAlign(textAlign)
        textView.applyTypography(textStyle)
        textView.layoutParams =
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
            )
        return textView
    }

    private fun ensureTitleView(): TextView {
        val existing = titleView
        if (existing != null) return existing

        val created = createTitleView()
        // Index 0 makes the title draw first, beneath the image and the spinner.
        addView(created, 0)
        titleView = created
        return created
    }

    private fun setBorder(border: BorderStyle) {
        borderPaint.color = border.color
        // The thickness is already in px here. The rect is recomputed because its inset depends on
        // the stroke.
        borderPaint.strokeWidth = border.thickness.toFloat()
        updateBorderRect()
    }

    // Reads a "width,height" pair (in dp) from the field text.
    private fun parseSize(field: FormField): Size? {
        return try {
            // Every character except digits and commas is removed, so "w:120, h:80" becomes
            // "120,80" and then px values. Fewer than two numbers, or an empty piece, throws,
            // which is logged and returns null. Any numbers after the first two are ignored.
            field.text.replace("[^0-9,]".toRegex(), "").split(',').map { dpToPx(it.toInt()) }
                .let { (width, height) ->
                    Size(width, height)
                }
        } catch (e: Exception) {
            TdLog.error(field, "Size parse exception. Message=${e.message}")
            null
        }
    }

    override fun getBottomMargin(): Int = 0

    override fun refresh() {
    }

    /**
     * The image holds no form value, so this returns null, and refresh, commit and setFieldValue
     * do nothing.
     */
    override fun getFieldValue(): Any? = null

    override fun commit() {
    }

    override fun setFieldValue(value: Any?) {
    }

    private fun applyBorder(color: Int, thickness: Float) {
        // The thickness is given in dp and rounded to px, so 1 dp at density 2 becomes a 2 px
        // stroke.
        setBorder(BorderStyle(thickness = dpToPx(thickness).roundToInt(), color = color))
    }

    /**
     * Insets the rect by half the stroke so the stroke, centered on the path, stays inside the
     * view. A 4 px stroke on a 100x100 view gives 2,2 to 98,98. No stroke leaves the rect empty
     * and dispatchDraw draws no border.
     */
    private fun updateBorderRect() {
        val halfStroke = borderPaint.strokeWidth * 0.5f
        if (halfStroke <= 0f) {
            borderRect.setEmpty()
            return
        }
        borderRect.set(halfStroke, halfStroke, width - halfStroke, height - halfStroke)
    }

    override fun dispatchDraw(canvas: Canvas) {
        // The border is drawn after the children so that it sits on top of the image.
        super.dispatchDraw(canvas)
        if (borderRect.isEmpty) return
        if (isCircleShape) {
            canvas.drawOval(borderRect, borderPaint)
        } else {
            // The radius shrinks by half the stroke so the stroke follows the clipped corner. A
            // radius of 12 with a 4 px stroke draws at 10, and the value never goes below 0.
            val radius = (cornerRadius - borderPaint.strokeWidth * 0.5f).coerceAtLeast(0f)
            canvas.drawRoundRect(borderRect, radius, radius, borderPaint)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The border rect depends on width and height, so it is recomputed after each layout.
        updateBorderRect()
    }

    override fun onStart() {
        // Hides the title, shows the spinner and announces loading until onFinish runs.
        titleView?.alpha = 0f
        progressSpinner.visibility = VISIBLE
        announceForAccessibility(SdkCore.sdkHelper.getLocalizedString("Loading."))
    }

    fun loadImageUrl(url: String?, isPublic: Boolean) {
        loadImage(url, isPublic = isPublic)
    }

    override fun onFinish() {
        progressSpinner.visibility = View.GONE
        // Brings the title back. This lets it serve as the fallback text when a load fails.
        titleView?.alpha=1f
    }

    fun setBorder(color: String?) {
        setBorderColorName(color)
    }

    fun setImageResourceId(resource: Int) {
        imageView.setImageResource(resource)
        titleView?.alpha=0f
    }

    fun loadImage(imageUrl: String?, callback: LoadCallback? = null, isPublic: Boolean) {
        TdLog.infoChunked(this, " loading image for url: $imageUrl isPublic:$isPublic")
        // A null or empty URL skips loading and reports completion at once through the callback.
        if (!imageUrl.isNullOrEmpty()) {
            onStart()
            ImageLoader.load(context,imageUrl, imageView,object: ImageLoadListener{
                override fun onLoadSucceeded(bitmap: Bitmap?) {
                    onFinish()
                    onImageLoadedListener?.onImageLoaded()
                    // On success the title is hidden again after onFinish revealed it, and the
                    // callback is not called. Only a failure or an empty URL reports through it.
                    titleView?.alpha=0f
                }

                override fun onLoadFailed() {
                    onFinish()
                    callback?.onComplete()
                }
            }, isPublic)
        } else {
            callback?.onComplete()
        }
    }

    fun setOnImageLoadedListener(listener: OnImageLoadedListener?) {
        this.onImageLoadedListener = listener
    }

    fun setBorderColorName(color: String?, width: Int = 1) {
        // Resolves the named color, and the width is in dp, defaulting to 1.
        applyBorder(ColorUtils.resolveNamedColor(context, color), width.toFloat())
    }

    /**
     * The arguments come in height, width order. Layout params must already exist, as set by
     * applyLayout or a parent.
     */
    fun setSize(height: Int, width: Int) {
        val layout = layoutParams
        layout.width = width
        layout.height = height
        setLayoutParams(layout)
    }

    /**
     * Width divided by height. It is set only by applyLayout, so views built from XML have no
     * ratio.
     */
    private var aspectRatio: Float? = null

    fun setPlaceholder(title: String, backgroundColor: Int) {
        setBackgroundColor(backgroundColor)
        ensureTitleView().text = title
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val ratio = aspectRatio
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // A circle set edge to edge uses the width spec for both sides, making a square as wide as
        // the parent allows.
        if(isCircleShape&&field?.params?.contains("TDFieldOptionEdgeToEdge") == true) {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec)
        }
        else if (isCircleShape) {
            // For a circle, 300 by 200 becomes a 200 by 200 square.
            val size = minOf(width, height)
            val squareWidthSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
            val squareHeightSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
            super.onMeasure(squareWidthSpec, squareHeightSpec)
        } else if (ratio != null) {
            // Height follows the width through the aspect ratio.
            val targetHeight = (width / ratio).roundToInt()
            // A width of 300 with a ratio of 1.5 gives an exact height of 200.
            super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(targetHeight, MeasureSpec.EXACTLY)
            )
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
