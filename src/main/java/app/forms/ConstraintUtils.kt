package app.forms

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

/** Helpers for constraint layouts built in code. */
object ConstraintUtils {

    /** Applies the constraint set to the layout (its children take the set's constraints). */
    @JvmStatic
    fun applyTo(constraints: ConstraintSet, layout: ConstraintLayout) {
        constraints.applyTo(layout)
    }
}
