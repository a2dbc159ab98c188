/*
 * Shows an image as a read-only form field, either a bundled resource named by the field or a
 * photo set later through setPhoto. When the field's action data gives an image_size, the view
 * takes that fixed dp size and fits the image inside. Otherwise it spans the parent width, and
 * onMeasure derives the height from the layout's aspect ratio, square by default. setPhoto stores
 * the uri and path and loads them once the view has a measured width, waiting for the next layout
 * pass when needed. The value members do nothing, so the view adds no data to the form.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.ViewCompat
import app.ui.DimensionHelper as DensityUtils
import app.forms.applyCornerRadius
import app.resources.Dimens
import app.typography.FieldRenderer
import app.ui.FormFieldView as FieldView
import app.ui.TdLog
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.PhotoData
import com.gardafen.members.sdk.utils.AttachmentPicker
import com.gardafen.members.sdk.utils.FieldUtils
import kotlin.math.roundToInt

@SuppressLint("ViewConstructor")
internal class PhotoFieldView(
    context: Context,
    override val field: FormField
) : AppCompatImageView(context), FieldView {

    /**
     * Kept for loadImage, which may run later from a layout listener.
     */
    private var imageUri: Uri? = null
    private var imagePath: String? = null
    /**
     * Set when image_size gave explicit dimensions, so onMeasure keeps the measured size as it is.
     */
    private var hasFixedSize = false

    init {
        field.view = this
        scaleType = ImageView.ScaleType.CENTER_CROP

        val localImageRes = FieldUtils.getResourceId(context, field.image)
        // A result of 0 means no resource was found; the view then stays empty until setPhoto.
        if (localImageRes != 0) setImageResource(localImageRes)

        val imageSize = parseImageSize(field)

        val parentPadding = resources.getDimensionPixelSize(Dimens.fieldHorizontalMargin)
        // A parsed size switches CENTER_CROP to FIT_CENTER so the whole image shows inside the
        // fixed box.
        val layoutParams = imageSize?.let { (width, height) ->
            scaleType = ImageView.ScaleType.FIT_CENTER
            hasFixedSize = true
            LinearLayout.LayoutParams(
                DensityUtils.dpToPx(width).roundToInt(),
                DensityUtils.dpToPx(height).roundToInt()
            )
        } ?: LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        // Footer images skip the horizontal margin and keep only the field's own padding.
        val startEndMargin = if (field.isFooter) 0 else parentPadding

        // Field padding is applied as margins with an extra 10 dp on top; e.g. top padding 4 at
        // density 2 gives 20 + 8 = 28 px.
        layoutParams.setMargins(
            DensityUtils.dpToPx(field.padding.left).roundToInt() + startEndMargin,
            DensityUtils.dpToPx(10) + DensityUtils.dpToPx(field.padding.top).roundToInt(),
            DensityUtils.dpToPx(field.padding.right).roundToInt() + startEndMargin,
            DensityUtils.dpToPx(field.padding.bottom).roundToInt()
        )
        setLayoutParams(layoutParams)

        field.layout?.let { applyCornerRadius(it) }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (hasFixedSize) return
        val width = measuredWidth
        // Without an aspect ratio the height equals the width; e.g. width 600 with ratio 1.5 gives
        // height 400.
        var height = width

        field.layout?.aspectRatio?.let { aspectRatio ->
            height = (width / aspectRatio.toFloat()).roundToInt()
        }

        setMeasuredDimension(width, height)
    }

    fun setPhoto(photo: PhotoData) {
        this.imageUri = photo.uri
        this.imagePath = photo.pathTo

        // Loading needs measuredWidth, so before the first layout, or while a layout is pending,
        // it waits for the next layout change.
        val alreadyLaidOut = ViewCompat.isLaidOut(this) && !isLayoutRequested
        if (alreadyLaidOut)
            loadImage()
        else {
            addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // The listener removes itself first so the photo loads only once.
                    v.removeOnLayoutChangeListener(this)
                    loadImage()
                }
            })
        }
    }

    private fun loadImage() {
        // The current measuredWidth is passed to the loader as the target width.
        AttachmentPicker.loadPhoto(context, measuredWidth, this, imageUri, imagePath)
    }

    override fun refresh() {
    }

    override fun getBottomMargin(): Int = resources.getDimensionPixelSize(Dimens.fieldBottomMargin)

    override fun getFieldValue(): Any? = null
    override fun setFieldValue(value: Any?) { }

    override fun commit() {}

    private fun parseImageSize(formField: FormField): Pair<Float, Float>? {
        // image_size is read as comma-separated numbers with optional braces, e.g. {120,80} gives
        // 120 by 80 dp.
        var str = formField.action?.data?.optString("image_size")
        // A missing or blank value means no fixed size.
        if (str.isNullOrBlank()) str = null
        return str?.let {
            try {
                val numbers = it.replace(Regex("[{}]"), "")
                    .split(",")
                    .map { int -> int.toFloat() }
                // Fewer than two numbers or a non-numeric part throws and is logged, giving null;
                // numbers after the second are ignored.
                Pair(numbers[0], numbers[1])
            } catch (e: Exception) {
                TdLog.error(this, " error parsing image_size: $it | ${e.message}")
                null
            }
        }
    }

    companion object {
        fun attach(
            context: Context,
            root: ViewGroup,
            field: FormField,
            indexInParent: Int
        ): Boolean {
            // The view assigns field.view itself while it is constructed.
            val imageView = PhotoFieldView(context, field)
            FieldRenderer.addToParent(imageView, root, indexInParent)
            FieldRenderer.applyPadding(context, field)
            return true
        }
    }
}
