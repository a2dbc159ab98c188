package app.forms

import android.graphics.Rect
import android.view.View

/** The view's whole bounds in screen coordinates (clipped parts included). */
fun View.getAbsoluteRect(): Rect {
    val location = IntArray(2)
    getLocationOnScreen(location)
    return Rect(location[0], location[1], location[0] + width, location[1] + height)
}
