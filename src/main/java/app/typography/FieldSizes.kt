/*
 * Works out how much of a row a form field takes from its size options, and whether it still fits
 * into an existing ExpandableRow.
 */
package app.typography

import android.view.ViewGroup
import com.gardafen.members.sdk.data.FormField

fun sizeFraction(field: FormField): Float {
    return when {
        // Options are checked in this order and the first match wins, so a field with both the
        // half and third options counts as half.
        field.params.contains("TDFieldOptionHalfSize") -> 0.5f
        field.params.contains("TDFieldOptionThirdSize") -> 1f / 3f
        field.params.contains("TDFieldOptionTwoThirdsSize") -> 2f / 3f
        else -> 1f
    }
}

fun isPartialSize(field: FormField): Boolean = sizeFraction(field) < 1f

// Returns the row at the given index and whether the field still fits into it.
fun fitFieldAt(viewGroup: ViewGroup, prevChild : Int, field: FormField): Pair<ExpandableRow?, Boolean> {
    // A missing child, or one that is not an ExpandableRow, yields no row and no fit. For example,
    // a filledRatio of 0.5 plus a third gives about 0.83, which fits.
    val lastView = viewGroup.getChildAt(prevChild) ?: return Pair(null, false)
    if (lastView !is ExpandableRow) return Pair(null, false)

    return Pair(
        lastView,
        (lastView.filledRatio + sizeFraction(field) <= 1.0)
    )
}
