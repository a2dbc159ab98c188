/*
 * Provides an add-photo button: it shows a tinted placeholder icon until setImageBitmap supplies a
 * photo, which is then cropped to fill, left untinted and drawn under a state foreground.
 * previewImageSet records which of the two is shown, and resetToPlaceholder returns to the
 * placeholder. The background swaps between normal and error drawables, and the height follows the
 * width.
 */
package com.gardafen.members.sdk.views

import com.gardafen.members.sdk.SdkCore
import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import app.ui.DimensionHelper as DensityUtils
import com.gardafen.members.sdk.R
import app.ui.ColorUtils

@SuppressLint("ViewConstructor")
class PhotoButton(
    context: Context,
    withRightMargin: Boolean
) : AppCompatImageView(context) {

    companion object {
        private val cornerRadius = DensityUtils.dpToPx(4f)
    }

    private val normalBackground: GradientDrawable
    private val errorBackground: GradientDrawable
    private val tintList: ColorStateList
    private var previewImageSet: Boolean = false

    /**
     * Built on the first setImageBitmap; it is used only on API 23 and above, where View supports
     * a foreground.
     */
    private val foregroundDrawable: Drawable by lazy {
        ColorUtils.createStateBackground()
    }

    init {
        normalBackground = ColorUtils.buildFieldBackground(cornerRadius)
        errorBackground = ColorUtils.buildFieldBackground(cornerRadius, true)
        tintList = ColorUtils.textColorStateList()
        // A width of 0 with weight 1 makes buttons in one horizontal LinearLayout share its width
        // equally.
        layoutParams = LinearLayout.LayoutParams(
            0,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            weight = 1f
            if (withRightMargin) {
                rightMargin = DensityUtils.dpToPx(16)
            }
        }
        background = normalBackground
        // Clips the image to the background's 4 dp rounded outline.
        clipToOutline = true
        contentDescription = SdkCore.sdkHelper.getLocalizedString("Add Photo Button.")
            .plus(" ").plus(SdkCore.sdkHelper.getLocalizedString("Double tap to activate."))
        // Must follow the tintList assignment, since it applies that list.
        resetToPlaceholder()
    }

    fun getPreviewImageSet() = previewImageSet

    fun resetToPlaceholder() {
        setImageResource(R.drawable.addPhotoIcon)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            foreground = null
        }
        imageTintList = tintList
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        previewImageSet = false
        contentDescription = SdkCore.sdkHelper.getLocalizedString("Add Photo Button.")
            .plus(" ").plus(SdkCore.sdkHelper.getLocalizedString("Double tap to activate."))
    }

    /**
     * Height follows width by a fixed factor: a 400 px wide button measures 289 px tall (289.5,
     * truncated).
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        measuredWidth.let { width ->
            setMeasuredDimension(width, (width * 0.72380954f).toInt())
        }
    }

    fun setErrorStatus(errorState: Boolean) {
        background = if (errorState) errorBackground else normalBackground
    }

    /**
     * The scale type is set before super so that the new bitmap is cropped. A new photo also
     * clears the error background and the placeholder tint.
     */
    override fun setImageBitmap(bm: Bitmap) {
        scaleType = ImageView.ScaleType.CENTER_CROP
        super.setImageBitmap(bm)
        setErrorStatus(false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            foreground = foregroundDrawable
        }
        imageTintList = null
        previewImageSet = true
        contentDescription =
            SdkCore.sdkHelper.getLocalizedString("Add Photo Button, populated.").plus(" ")
                .plus(SdkCore.sdkHelper.getLocalizedString("Double tap to edit."))
    }

    /**
     * Changes only the flag; the image, tint and description stay as they are.
     */
    fun setPreviewImageSet(value: Boolean) {
        previewImageSet = value
    }
}
