/*
 * Shows or hides a view from a "visible" or "gone" value, optionally animating the change.
 * applyProperty parses the value, returns when the view already has that visibility, and otherwise
 * lets applyAnimation begin a delayed transition on a parent container before writing the new
 * visibility.
 */
package app.view.property

import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup
import app.fieldstate.PropertyHandler
import app.ui.TextSource
import app.ui.findParentGroup
import core.enums.EnumParser
import field.FieldProperty
import org.json.JSONObject
import app.resources.Ids

class VisibilityHandler : PropertyHandler {

    override val type = FieldProperty.FieldPropertyType.VISIBILITY

    override fun applyProperty(view: View, value: String?, `object`: JSONObject?) {
        if (value == null) return
        // Values that do not parse leave the view unchanged.
        val state = VisibilityState.lookup.fromString(value) ?: return
        if (view.visibility == state.androidValue) {
            return
        }

        // This must come before the visibility is set, because beginDelayedTransition records the
        // current state and animates toward the next layout pass.
        applyAnimation(view, `object`)

        view.visibility = state.androidValue
    }

    // Animates the upcoming change inside the enclosing container, or the direct parent if there is none.
    private fun applyAnimation(
        view: View,
        data: JSONObject?
    ) {
        // No animation runs unless the "animation" string matches an AnimationType.
        val type =
            data?.optString("animation")
                ?.let { AnimationType.lookup.fromStringOrNull(it) }
                ?: return

        val parent =
            view.findParentGroup(Ids.ANIMATION_ROOT)
                ?: (view.getParent() as? ViewGroup)
                ?: return

        when (type) {
            AnimationType.UPDATE_LAYOUT ->
                TransitionManager.beginDelayedTransition(parent)
        }
    }

    private enum class AnimationType(
        override val string: String
    ) : TextSource {

        UPDATE_LAYOUT("updateLayout");

        companion object {
            val lookup = AnimationTypeLookup()
        }

        class AnimationTypeLookup : EnumParser<AnimationType>(AnimationType::class)
    }

    private enum class VisibilityState(
        override val string: String,
        private val value: Int
    ) : TextSource {

        VISIBLE("visible", View.VISIBLE),
        /**
         * Only VISIBLE and GONE are mapped, so INVISIBLE cannot be set through this handler.
         */
        GONE("gone", View.GONE);

        val androidValue: Int
            get() = value

        companion object {
            val lookup = VisibilityStateLookup()
        }

        class VisibilityStateLookup : EnumParser<VisibilityState>(VisibilityState::class)
    }
}
