package com.gardafen.members.sdk.views.form.text.field.container

import android.view.View
import android.widget.ImageView
import com.gardafen.members.sdk.views.DropDownSelectedListener

/**
 * Containers whose value is picked from a drop-down list. TdFieldView reaches the list, its arrow
 * and its selection through this contract; every container tells of value changes through
 * [ItemChangedListener].
 */
interface FormItemEvents {
    /** Told the position the user picked in the list. */
    var dropDownSelectedListener: DropDownSelectedListener?

    /** Shown while the container is loading. */
    val spinner: View

    /** The arrow that opens the list. */
    val downArrow: ImageView

    /** The list itself. */
    val dropDown: View

    fun hideDropdown()

    fun setDropdownSelection(index: Int)

    fun setLoading(visible: Boolean)

    /** Called whenever a container's value changes. */
    fun interface ItemChangedListener {
        fun onItemChanged()
    }
}
