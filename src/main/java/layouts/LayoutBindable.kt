package layouts

import com.gardafen.members.sdk.data.FieldLayout2

/**
 * A field view that draws itself from a field layout (background, border, corners, shadow) and
 * can be given a new one, e.g. by the UPDATE_LAYOUT / RESET_LAYOUT field properties.
 */
interface LayoutBindable {
    /** force applies the layout even when it is the one already bound. */
    fun bindLayout(layout: FieldLayout2, force: Boolean = false)
}
