/*
 * Builds the small child views that decorate a form field: icons, a clear or password-toggle
 * button, full-size image overlays, a completion marker, a progress spinner and a side container.
 * Each function creates a new view, gives it layout params for the parent type it is meant for,
 * and sets its initial visibility, drawable and tint. The view is returned unattached, so the
 * caller adds it to a parent and later shows or hides it. Several views start as View.GONE. Dp
 * values pass through DensityUtils.dpToPx, and float results are rounded to whole pixels for
 * margins.
 */
package app.form.fields

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import app.ui.DimensionHelper as DensityUtils
import app.resources.Dimens
import app.resources.Drawables
import com.gardafen.members.sdk.SdkCore as GardafenSdk
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.DoneIcon
import com.gardafen.members.sdk.views.spinner.ProgressSpinner
import kotlin.math.roundToInt

/**
 * Stateless singleton. Each call returns a fresh view, so no view is shared between fields.
 */
object FieldViewFactory {

    /**
     * Start-of-field icon, placed with a 7dp left margin in a FrameLayout.
     */
    fun createStartIcon(context: Context): ImageView {
        return ImageView(context).apply {
            val layoutParams = FrameLayout.LayoutParams(-2, -2).apply {
                this.gravity = 16
                // The float pixel value is rounded because margins are integers. For example, at a
                // density factor of 2.0, 7dp becomes 14px.
                this.leftMargin = DensityUtils.dpToPx(7.0f).roundToInt()
            }
            this.layoutParams = layoutParams
            this.visibility = 8
            this.setImageResource(Drawables.td_field_start_icon)
        }
    }

    /**
     * Full-size image centred inside the field. It is the only FrameLayout image here that starts
     * with a numeric visibility and the td_field_image drawable.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun createCenteredImage(context: Context): ImageView {
        return ImageView(context).apply {
            val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT).apply {
                this.gravity = Gravity.CENTER_VERTICAL
            }
            this.layoutParams = layoutParams
            this.scaleType = ImageView.ScaleType.CENTER_INSIDE
            this.visibility = 0
            this.setImageResource(Drawables.td_field_image)
            this.setColorFilter(-11118761.toInt())
        }
    }

    /**
     * The trailing action button. Its icon depends on whether the field is a password field, and
     * it starts hidden until the caller shows it.
     */
    fun createClearButton(context: Context, tdField: FormField): ImageView {
        return ImageView(context).apply {
            val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
                this.gravity = Gravity.CENTER_VERTICAL
                this.leftMargin = DensityUtils.dpToPx(7.5f).roundToInt()
            }
            this.layoutParams = layoutParams
            this.visibility = View.GONE
            this.setColorFilter(-11118761.toInt())
            
            // Password fields get the td_field_pass icon, which FieldTextHelper's show/hide
            // functions later swap with td_field_pass_lvs. All other fields get the clear icon.
            if (tdField.params?.contains("TDFieldOptionShowHidePassword") == true) {
                this.setImageResource(Drawables.td_field_pass)
            } else {
                this.setImageResource(Drawables.td_field_x)
            }
            
            // The "Clear field." description and explicit accessibility importance are applied
            // only when isFirstLaunch is false. For password fields, FieldTextHelper overwrites
            // this description whenever the state is toggled.
            if (!GardafenSdk.isFirstLaunch) {
                this.contentDescription = GardafenSdk.sdkHelper.getLocalizedString("Clear field.")
                this.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            }
        }
    }

    /**
     * Full-size image with no drawable and hidden. The caller must set both the image and the
     * visibility before it shows anything.
     */
    fun createHiddenImage(context: Context): ImageView {
        return ImageView(context).apply {
            val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT).apply {
                this.gravity = Gravity.CENTER_VERTICAL
            }
            this.layoutParams = layoutParams
            this.scaleType = ImageView.ScaleType.CENTER_INSIDE
            this.visibility = View.GONE
        }
    }

    /**
     * Decorative menu icon. It cannot take focus and is excluded from accessibility, so screen
     * readers and focus navigation skip it. Its visibility is left at the view default.
     */
    fun createNonFocusableIcon(context: Context): ImageView {
        return ImageView(context).apply {
            val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
                this.gravity = Gravity.CENTER_VERTICAL
                this.leftMargin = DensityUtils.dpToPx(7.5f).roundToInt()
            }
            this.layoutParams = layoutParams
            this.isFocusable = false
            this.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            this.setColorFilter(-11118761.toInt())
            this.setImageResource(Drawables.td_field_menu)
        }
    }

    /**
     * Completion marker positioned like the clear button, with an extra 8dp top margin. It starts
     * hidden.
     */
    fun createCustomView(context: Context): DoneIcon {
        return DoneIcon(context).apply {
            val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
                this.gravity = Gravity.CENTER_VERTICAL
                this.leftMargin = DensityUtils.dpToPx(7.5f).roundToInt()
                // This uses the integer overload of dpToPx, so no rounding step is needed.
                this.topMargin = DensityUtils.dpToPx(8)
            }
            this.layoutParams = layoutParams
            this.visibility = View.GONE
        }
    }

    /**
     * Uses LinearLayout params, unlike the FrameLayout-based views, so it belongs in a
     * LinearLayout parent. It is tinted with a fixed colour and hidden from accessibility.
     */
    fun createLinearIcon(context: Context): ImageView {
        return ImageView(context).apply {
            val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                this.gravity = Gravity.CENTER_VERTICAL
            }
            this.layoutParams = layoutParams
            this.visibility = View.GONE
            this.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            this.setColorFilter(-16777216)
        }
    }

    /**
     * Full-size upload image, hidden until the caller reveals it.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun createOverlayImage(context: Context): ImageView {
        return ImageView(context).apply {
            val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT).apply {
                this.gravity = Gravity.CENTER_VERTICAL
            }
            this.layoutParams = layoutParams
            this.scaleType = ImageView.ScaleType.CENTER_INSIDE
            this.visibility = View.GONE
            this.setImageResource(Drawables.td_field_upload)
            this.setColorFilter(-11118761.toInt())
        }
    }

    /**
     * Square spinner whose side comes from a dimension resource, with a 2dp stroke. It starts
     * hidden.
     */
    fun createProgressSpinner(context: Context): ProgressSpinner {
        return ProgressSpinner(context).apply {
            val size = context.getResources().getDimensionPixelSize(Dimens.td_signup_onboarding_spinner_size)
            val layoutParams = FrameLayout.LayoutParams(size, size).apply {
                this.gravity = Gravity.CENTER_VERTICAL
            }
            this.layoutParams = layoutParams
            this.color = -15197927
            this.thickness = DensityUtils.dpToPx(2.0f)
            this.visibility = View.GONE
        }
    }

    /**
     * Fixed-width side column that fills the row's height, with LinearLayout params for a
     * LinearLayout row. isDuplicateParentStateEnabled makes it take pressed or focused state from
     * its parent, and it is removed from focus and accessibility.
     */
    fun createSideContainer(context: Context, resources: Resources): FrameLayout {
        return FrameLayout(context).apply {
            val w = resources.getDimensionPixelSize(Dimens.td_extra_large_padding)
            val layoutParams = LinearLayout.LayoutParams(w, -1)
            this.layoutParams = layoutParams
            this.isFocusable = false
            this.setBackgroundColor(0)
            this.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            this.isDuplicateParentStateEnabled = true
        }
    }

    /**
     * Full-size eye image that, unlike the other overlays, starts visible.
     */
    fun createVisibleImage(context: Context): ImageView {
        return ImageView(context).apply {
            val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT).apply {
                this.gravity = Gravity.CENTER_VERTICAL
            }
            this.layoutParams = layoutParams
            this.scaleType = ImageView.ScaleType.CENTER_INSIDE
            this.visibility = View.VISIBLE
            this.setImageResource(Drawables.td_field_eye)
            this.setColorFilter(-11118761.toInt())
        }
    }
}
