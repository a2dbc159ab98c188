package app.forms

import android.util.Size
import android.view.ViewGroup

/** Sizes a field view takes when its field gives none. */
object FieldDefaults {

    /** An image with no size of its own is laid out at its content's size. */
    @JvmField
    val defaultSize = Size(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}
