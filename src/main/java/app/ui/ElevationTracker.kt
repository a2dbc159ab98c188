/*
 * Turns view show and hide events into elevation updates. Each show stores its priority under the
 * view id in a sparse array, and each hide removes that entry. After either change, the callback
 * gets the negated largest stored value, or zero when no entries remain.
 */
package app.ui

import android.util.SparseArray
import androidx.core.util.valueIterator

/**
 * Keeps the elevation reported for each view id and passes the negated highest one to the callback.
 */
class ElevationTracker(private val callback: ElevationCallback) : ViewShowCallback {

    private val elevations = SparseArray<Float>()
    override fun onShowView(viewId: Int, visibilityPriority: Float, animationDuration: Long?) {

        elevations.put(viewId, visibilityPriority)

        // Example: showing id 1 with 2f and id 2 with 5f reports -5f; hiding id 2 then reports
        // -2f.
        val newElevation = elevations.valueIterator().asSequence().maxByOrNull { it } ?: 0f

        callback.onElevationChanged(-newElevation, animationDuration)
    }

    override fun onHideView(id: Int, animationDuration: Long?) {
        elevations.remove(id)

        val newElevation = elevations.valueIterator().asSequence().maxByOrNull { it } ?: 0f

        // No duration is passed here, so the callback's default of null applies.
        callback.onElevationChanged(-newElevation)
    }

    interface ElevationCallback {
        fun onElevationChanged (elevation: Float, pushingDuration: Long? = null)
    }
}
