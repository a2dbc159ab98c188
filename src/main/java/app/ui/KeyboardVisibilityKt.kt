/*
 * Reports the keyboard as visible when the content view is shorter than its root view by more than
 * dpToPx of 200.
 */
package app.ui

import com.gardafen.members.sdk.MainActivity as MainActivity2

fun isKeyboardVisible(activity: MainActivity2): Boolean {
    val heightDiff = activity.contentView.rootView.height - activity.contentView.height
    return heightDiff > DimensionHelper.dpToPx(activity, 200f)
}
