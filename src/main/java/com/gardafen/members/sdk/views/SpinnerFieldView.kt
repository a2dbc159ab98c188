package com.gardafen.members.sdk.views

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import app.resources.Dimens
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
        /** The standard spinner size in px (R.dimen.spinner_size). */
        fun spinnerSize(context: Context): Int =
            context.resources.getDimensionPixelSize(Dimens.spinnerSize)
    }
}
