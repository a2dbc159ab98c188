/*
 * Shows a form field's image as a non-editable form element, taken either from an http or https
 * URL or from a bundled drawable named by the field. Field params choose left, right or
 * edge-to-edge placement. The field's text can give an explicit size scaled by the base font size,
 * and its color tints the image. A click listener is attached only when the field has an action or
 * event actions, and it forwards taps to the field's click listener. Later IMAGE and TINT_COLOR
 * updates arrive through handlesProperty, and other property types are reported as not handled.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.LinearLayout
import com.gardafen.members.sdk.SdkCore as GardafenSdk
import com.gardafen.members.sdk.data.FormField as TDField
import com.gardafen.members.sdk.utils.FieldUtils
import field.FieldProperty
import field.FieldProperty.FieldPropertyType as PropertyType
import app.fieldstate.PropertyAware
import app.forms.ActionEventStateActions
import app.forms.applyPadding
import app.image.ImageLoader
import app.navigation.FormController
import app.resources.Dimens
import app.typography.FieldRenderer
import app.ui.ColorUtils as ColorResolver
import app.ui.FormFieldView as FormField
import kotlin.math.roundToInt

@SuppressLint("AppCompatCustomView", "ViewConstructor")
class FieldImageView @JvmOverloads constructor(
    context: Context,
    private val tdField: TDField,
    private val controller: FormController? = null,
) : ImageView(context), FormField, PropertyAware {

    override val field: TDField
        get() = tdField

    init {
        tdField.view = this

        val action = tdField.action

        if (action != null || ActionEventStateActions.getEventActions(tdField) != null) {
            setOnClickListener { v: View ->
                onViewClicked(
                    this,
                    v
                )
            }
        }

        tdField.layout?.innerPadding?.let {
            applyPadding(it)
        }

        applyLayout()
    }

    private fun applyLayout() {
        // When the image name matches no drawable, the method stops here, so none of the scaling,
        // sizing, margin, accessibility or tint steps below run.
        if (!loadImage(tdField.image)) return

        // move the image to the left or right
        if (tdField.params.contains("TDFieldOptionLeft")) {
            this.scaleType = ScaleType.FIT_START
        } else if (tdField.params.contains("TDFieldOptionRight")) {
            this.scaleType = ScaleType.FIT_END
        }

        // Note: if this view's scaleType is set to fitXY, that will override this
        var margin = context.resources.getDimensionPixelSize(Dimens.fieldHorizontalMargin)
        // adjusts the image to fit the edges of its container
        if (tdField.params.contains("TDFieldOptionEdgeToEdge")) {
            // This check comes after the left and right options, so edge-to-edge wins when several
            // are present, and its zero margin lets the image span the full width.
            this.scaleType = ScaleType.FIT_XY
            this.adjustViewBounds = true
            margin = 0
        }
        var width: Int = ViewGroup.LayoutParams.MATCH_PARENT
        var height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Set dimensions of icon based on alternate text info
        if (tdField.text.isNotEmpty()) {
            // Example: if the text parses to a rect 2 wide and 1 high and baseFontSize is 16, the
            // view is 32 by 16 pixels; if the text does not parse, the size stays full width by
            // wrap-content height.
            val rect = FieldUtils.parseRect(tdField.text)
            rect?.let {
                width = (rect.width() * GardafenSdk.baseFontSize).roundToInt()
                height = (rect.height() * GardafenSdk.baseFontSize).roundToInt()
            }
        }
        val params = LinearLayout.LayoutParams(width, height)
        params.gravity = Gravity.CENTER_HORIZONTAL
        params.rightMargin = margin
        params.leftMargin = margin
        this.layoutParams = params

        // Accessibility is set only after the first launch, and then a field without a label is
        // hidden from screen readers.
        if (!GardafenSdk.isFirstLaunch) {
            tdField.accessibilityLabel?.let { label ->
                contentDescription = label
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
            } ?: run {
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            }
        }

        if (tdField.color.isNotEmpty()) {
            val colorFilter = ColorResolver.resolveNamedColor(context, tdField.color)
            // A color name that does not resolve leaves the image untinted.
            colorFilter?.let {
                this.setColorFilter(colorFilter)
            }
        }
    }


    private fun openImageUrl(url: String) {
        ImageLoader.load(
            controller?.mainActivity ?: context, url, this,
            null, false
        )
    }

    // loads a remote image or a bundled drawable; false when no drawable has that name
    private fun loadImage(imageName: String?): Boolean {
        if (URLUtil.isHttpUrl(imageName) || URLUtil.isHttpsUrl(imageName)) {
            openImageUrl(imageName ?: "")
        } else {
            val resId = FieldUtils.getResourceId(context, imageName)
            if (resId == 0) {
                return false
            }
            this.setImageResource(resId)
        }
        return true
    }

    override fun refresh() {
    }


    override fun getBottomMargin(): Int {
        return 0
    }

    override fun commit() {
    }

    override fun getFieldValue(): Void? = null

    override fun setFieldValue(value: Any?) {}

    override fun handlesProperty(property: FieldProperty): Boolean {

        return when (property.type) {
            PropertyType.IMAGE -> {
                // The property is reported as handled even when no drawable matches the new name.
                loadImage(property.value)
                true
            }

            PropertyType.TINT_COLOR -> {
                property.value?.let { value ->
                    if (value.isNotBlank()) {
                        setColorFilter(ColorResolver.resolveNamedColor(context, value))
                    }
                }
                true
            }

            else -> false
        }
    }

    companion object {
        private fun onViewClicked(self: FieldImageView?, v: View) {
            // The field's click listener is optional, so a tap with none set does nothing.
            val cl = self!!.tdField.clickActionListener
            if (cl != null) cl.onClick(self.tdField)
        }

        fun attachTo(
            context: Context,
            parent: ViewGroup,
            field: TDField,
            index: Int,
            controller: FormController,
        ): Boolean {
            val imageView = FieldImageView(context, field, controller)
            FieldRenderer.addToParent(imageView, parent, index)
            // Padding is applied whatever the parent type, unlike the ConstraintLayout-only check
            // in the other attachTo helpers here.
            FieldRenderer.applyPadding(context, field)
            return true
        }
    }

}
