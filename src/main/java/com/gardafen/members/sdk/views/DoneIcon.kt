package com.gardafen.members.sdk.views

import android.content.Context
import androidx.appcompat.widget.AppCompatImageView
import app.resources.Drawables

/**
 * The check mark a form field shows once its asynchronous validation has passed. It starts
 * without an image; the field hides it while validating and on failure.
 */
class DoneIcon(context: Context) : AppCompatImageView(context) {

    /** Shows the check mark. */
    fun showDone() {
        setImageResource(Drawables.check_mark)
        visibility = VISIBLE
    }
}
