/*
 * Builds a horizontal, display-only form row: a square avatar followed by the field's title. The
 * avatar is a remotely loaded image when the field has a non-blank image, otherwise a badge on the
 * avatar background showing the title's initials. All layout happens once in init, and the
 * form-field callbacks are empty because the row holds no value. attachTo creates the row and
 * inserts it into a parent at the given index.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.FormField as TDField
import com.gardafen.members.sdk.data.TextStyle
import app.forms.formatInitials as toInitials
import app.image.ImageLoader
import app.resources.Dimens
import app.resources.Drawables
import app.typography.FieldRenderer
import app.ui.DimensionHelper
import app.ui.FontStyles
import app.ui.FormFieldView as FormField

class AvatarTitleView(
    context: Context,
    override val field: TDField
) : LinearLayout(context), FormField {

    private val titleView: TDTextView
    private val avatarView: View

    init {
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        val hp = DimensionHelper.getPixelOffset(context, Dimens.fieldHorizontalMargin)
        params.setMargins(
            hp,
            DimensionHelper.getPixelOffset(context, Dimens.fieldTopMargin),
            hp,
            0
        )
        layoutParams = params
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL

        // the image when there is one, else a round badge with text from the title
        val image = field.image
        // The image branch casts the context to MainActivity, so a non-blank image requires the
        // view to be created with that activity as its context.
        avatarView = if (image.isNotBlank()) {
            ImageView(context).also {
                it.scaleType = ImageView.ScaleType.CENTER_CROP
                ImageLoader.load(
                    context as MainActivity,
                    image, it, null, false, true
                )
            }
        } else {
            TDTextView(context, null).also {
                it.background = ContextCompat.getDrawable(
                    context,
                    Drawables.avatarBackground
                )
                it.gravity = Gravity.CENTER
                it.text = field.title.toInitials()
                it.setTextColor(Color.WHITE)
                TextStyle.setFont(it, FontStyles.regularFont())
                // The initials badge is hidden from screen readers so that only the title text is
                // spoken.
                it.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            }
        }

        // Width and height both use avatarSize, which keeps the avatar square, and avatarEndMargin
        // separates it from the title.
        DimensionHelper.getPixelOffset(context, Dimens.avatarSize).let {
            val rp = DimensionHelper.getPixelOffset(context, Dimens.avatarEndMargin)
            avatarView.layoutParams = LayoutParams(it, it).also {
                it.setMargins(0, 0, rp, 0)
            }
        }
        addView(avatarView)

        titleView = TDTextView(context, null).also {
            it.text = field.title
            it.setTextColor(Color.BLACK)
            TextStyle.setFont(it, FontStyles.regularFont().withMediumBodySize(context))
        }
        addView(titleView)

        // The row itself is marked as the accessible element that carries the title.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        field?.view = this
    }


    override fun refresh() {
    }


    override fun getBottomMargin(): Int {
        return 0
    }

    override fun commit() {
    }

    /**
     * Returns null and ignores any value set, since the row only displays the title.
     */
    override fun getFieldValue(): Any? = null

    override fun setFieldValue(value: Any?) {}


    companion object {
        fun attachTo(
            context: Context,
            parent: ViewGroup,
            field: TDField,
            index: Int
        ): Boolean {
            val avatarTitle = AvatarTitleView(context, field)
            FieldRenderer.addToParent(avatarTitle, parent, index)
            // Padding is applied only when the parent is a ConstraintLayout, and the result is
            // always true.
            if (parent is ConstraintLayout)
                FieldRenderer.applyPadding(context, field)
            return true
        }
    }
}
