package extensions

import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import com.gardafen.members.sdk.data.Screen

/** The screen-data flag of a screen whose screen-reader focus is to be reset before it may be left. */
private const val PENDING_FOCUS_RESET = "pendingFocusReset"

fun Screen.hasPendingFocusReset(): Boolean = data[PENDING_FOCUS_RESET] == true

fun Screen.consumePendingFocusReset() {
    data.remove(PENDING_FOCUS_RESET)
}

/** Takes the screen reader's focus off the view. */
fun View.resetAccessibilityFocus() {
    performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null)
}

/** Lets the screen reader decide about the view again, after it was hidden from it. */
fun View.restoreAccessibility() {
    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
}
