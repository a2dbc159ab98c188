/*
 * Extends AccessibilityDelegateCompat so other code can attach lambdas that run whenever a view's
 * accessibility event or node info is initialized; the two lists are exposed through the getters
 * and filled by callers.
 */
package app.accessibility

import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

internal open class AccessibilityDelegate2
    : androidx.core.view.AccessibilityDelegateCompat(),
    AccessibilityListenerHost
{
    private val eventListeners: MutableList<(View, AccessibilityEvent) -> Unit> = ArrayList()
    private val nodeInfoListeners: MutableList<(View, AccessibilityNodeInfoCompat) -> Unit> = ArrayList()
    override fun getEventListeners() = eventListeners
    override fun getInfoListeners() = nodeInfoListeners

    override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) {
        // Default handling runs first, so listeners receive the already populated event.
        super.onInitializeAccessibilityEvent(host, event)
        notifyEventListeners(host, event)
    }

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        notifyInfoListeners(host, info)
    }
}
