package com.gardafen.members.sdk.views

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import app.resources.Dimens
import app.typography.FieldRenderer
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.spinner.ProgressSpinner

/**
 * A field's loading spinner: a ProgressSpinner of the standard size centred in the view. The
 * blocking screen shows and hides it by its field named "spinner".
 */
class SpinnerFieldView(context: Context) : FrameLayout(context) {

    init {
        val size = FACTORY.spinnerSize(context)
        addView(ProgressSpinner(context), LayoutParams(size, size, Gravity.CENTER))
    }

    companion object FACTORY {
        /** The server type of a spinner field, as in the blocking screen. */
        val TYPE_NAME = "spinner"

        /** The standard spinner size in px (R.dimen.spinner_size). */
        fun spinnerSize(context: Context): Int =
            context.resources.getDimensionPixelSize(Dimens.spinnerSize)

        /** Builds the spinner for [field], links it as the field's view and places it in [root]. */
        fun attach(context: Context, root: ViewGroup, field: FormField, index: Int): Boolean {
            val view = SpinnerFieldView(context)
            field.view = view
            val added = FieldRenderer.placeField(context, root, index, view, field)
            FieldRenderer.applyPadding(context, field)
            return added
        }
    }
}
