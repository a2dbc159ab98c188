/*
 * Builds a square floating action button for a form field, placed at the bottom-end corner of its
 * parent, that swaps its icon for a progress spinner while an action runs. attachTo can first fill
 * the field from a nested JSON object, then constructs the view, appends it to the parent and
 * wires clicks to the screen callbacks. The constructor reads the field's image, margins and
 * label, so that filling must come first. The ActionListener callbacks onStart and onFinish switch
 * between spinner and icon, and onElevationChanged shifts the button vertically.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.SdkCore as GardafenSdk
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.utils.ActionJsonUtils
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.views.spinner.ProgressSpinner
import app.resources.Dimens
import app.resources.Drawables
import app.screens.ScreenCallbacks
import app.typography.FieldRenderer
import app.ui.ActionListener
import app.ui.DimensionHelper
import app.ui.ElevationTracker
import java.math.BigDecimal
import java.util.Locale
import org.json.JSONObject

@SuppressLint("ViewConstructor")
class FabView(context: Context, attrs: AttributeSet?, defStyle: Int, private val field: FormField) :
    FrameLayout(context, attrs, defStyle), ActionListener, ElevationTracker.ElevationCallback {
    private val imageView: ImageView
    private val spinner: ProgressSpinner

    /**
     * Margins go first because they set this view's own layout params. The spinner is added before
     * the icon, so the icon draws above it in the FrameLayout stacking order. The last step links
     * the field back to this view.
     */
    init {
        applyMargins()
        spinner = addSpinner(ProgressSpinner(context))
        imageView = addIconView(ImageView(context))

        setupAccessibility()

        field.view = this
    }

    @Suppress("unused")
    constructor(context: Context, field: FormField) : this(context, null, 0, field)

    /**
     * Only alpha is animated and visibility is left as it is, so a view faded to 0 keeps its
     * layout space and still takes touches.
     */
    private fun fadeIn(view: View) {
        view.animate().alpha(1f).start()
    }

    private fun fadeOut(view: View) {
        view.animate().alpha(0f).start()
    }

    /**
     * Hides the spinner at once, fades the icon in from 0 and announces the change for screen
     * readers; showLoading is the reverse.
     */
    private fun showContent() {
        spinner.visibility = View.GONE

        imageView.alpha = 0f
        imageView.visibility = View.VISIBLE
        fadeIn(imageView)
        fadeOut(spinner)

        announceForAccessibility(GardafenSdk.sdkHelper.getLocalizedString("Stop loading"))
    }

    private fun setupAccessibility() {
        updateContentDescription()

        isFocusable = true
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    /**
     * Sizes the icon to fabSize and centers it. A resource id of 0 from FieldUtils.getResourceId
     * falls back to the placeholder drawable.
     */
    private fun addIconView(iconView: ImageView): ImageView {
        addView(iconView)

        val size = iconView.context.resources.getDimension(Dimens.fabSize).toInt()

        val params =
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                height = size
                width = size
                gravity = Gravity.CENTER
            }

        iconView.layoutParams = params
        iconView.visibility = View.VISIBLE

        val imageId = FieldUtils.getResourceId(iconView.context, this.field.image)
        if (imageId != 0) {
            iconView.setImageResource(imageId)
        } else {
            iconView.setImageResource(Drawables.placeholderIcon)
        }

        return iconView
    }

    /**
     * Uses the same centered square layout as the icon, but sized by spinnerSize, and starts GONE
     * until showLoading.
     */
    private fun addSpinner(progressSpinner: ProgressSpinner): ProgressSpinner {
        addView(progressSpinner)

        val size = progressSpinner.context.resources.getDimension(Dimens.spinnerSize).toInt()

        val params =
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                height = size
                width = size
                gravity = Gravity.CENTER
            }

        progressSpinner.layoutParams = params
        progressSpinner.visibility = View.GONE

        return progressSpinner
    }

    /**
     * The field's label is upper-cased in the device locale. Without a label, the localized
     * generic name is used.
     */
    private fun updateContentDescription() {
        val label = field.accessibilityLabel?.uppercase(Locale.getDefault())
        contentDescription = label ?: GardafenSdk.sdkHelper.getLocalizedString("Floating action button")
    }

    /**
     * Sets this view's own layout params: a fabSize square with bottom-end gravity, with dimension
     * pixels truncated to whole numbers.
     */
    private fun applyMargins() {
        val size = context.resources.getDimension(Dimens.fabSize).toInt()
        val defaultMargin = context.resources.getDimension(Dimens.fabMargin).toInt()

        // A missing "margins" map, or a missing "right" or "bottom" entry, falls back to fabMargin.
        @Suppress("UNCHECKED_CAST") val margins = field.data?.get("margins") as? Map<String, Float>

        val params =
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                height = size
                width = size
                // Example: for margins with right 16f and bottom null, the end margin is
                // dpToPx(16f) and the bottom margin falls back to fabMargin.
                marginEnd = margins?.get("right")?.let { DimensionHelper.dpToPx(context, it) } ?: defaultMargin
                bottomMargin = margins?.get("bottom")?.let { DimensionHelper.dpToPx(context, it) } ?: defaultMargin
                gravity = Gravity.BOTTOM or Gravity.END
            }

        layoutParams = params
    }

    /**
     * Hides the icon at once, fades the spinner in from 0 and announces loading.
     */
    private fun showLoading() {
        imageView.visibility = View.GONE

        spinner.alpha = 0f
        spinner.visibility = View.VISIBLE
        fadeIn(spinner)
        fadeOut(imageView)

        announceForAccessibility(GardafenSdk.sdkHelper.getLocalizedString("Loading"))
    }

    /**
     * Moves the whole button along the Y axis by the given amount rather than changing its Z
     * elevation. A null duration leaves the animator's default.
     */
    override fun onElevationChanged(elevation: Float, duration: Long?) {
        val anim = animate().translationY(elevation)

        duration?.let { anim.setDuration(it) }

        anim.start()
    }

    fun show(): Unit = fadeIn(this)

    override fun onStart(): Unit = showLoading()

    fun hide(): Unit = fadeOut(this)

    override fun onFinish(): Unit = showContent()

    fun setImage(@DrawableRes resId: Int) {
        imageView.setImageResource(resId)
    }

    companion object {
        /**
         * Always returns true. The view becomes the parent's last child and starts at alpha 0, so
         * it stays invisible until show() is called. Clicks do nothing while the field has no
         * action; otherwise the keyboard is hidden before the action is dispatched with the field.
         */
        fun attachTo(
            ctx: MainActivity,
            parent: ViewGroup,
            field: FormField,
            controllerActions: ScreenCallbacks
        ): Boolean {
            (field.data?.get("FAB_FIELD") as? JSONObject)?.let { parseField(field, it) }
            // Parsing has to happen before this point, because the init block reads the image,
            // margins and label from the field.
            val fabView = FabView(ctx, field)
            FieldRenderer.addToParent(fabView, parent, parent.childCount)
            fabView.setOnClickListener { view ->
                if (field.action != null) {
                    ctx.hideKeyboard()
                    controllerActions.onAction(field.action!!, field)
                }
            }
            fabView.alpha = 0f

            return true
        }

        /**
         * Copies name, image, action and accessibility label from the JSON into the field, and
         * rewrites field.data["margins"] as a map of floats. When the JSON has no margins object,
         * both entries are null, and applyMargins replaces them with fabMargin.
         */
        private fun parseField(field: FormField, json: JSONObject): FormField {
            field.name = json.optString("name", "")
            field.image = json.optString("image")
            field.action = ActionJsonUtils.parseAction(json.optJSONObject("action"))
            field.accessibilityLabel = json.optJSONObject("accessibility")?.optString("label")

            val data = json.optJSONObject("data")
            val margins = data?.optJSONObject("margins")

            val right = margins?.let { BigDecimal.valueOf(it.optDouble("right")).toFloat() }
            val bottom = margins?.let { BigDecimal.valueOf(it.optDouble("bottom")).toFloat() }

            field.data.put("margins", mapOf("right" to right, "bottom" to bottom))

            return field
        }
    }
}
