package app.accessibility

import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

/**
 * An accessibility delegate that others can hook: listeners added here run on each accessibility
 * event and on each node info the host view fills in.
 */
interface AccessibilityListenerHost {
    val eventListeners: MutableList<(View, AccessibilityEvent) -> Unit>
    val nodeInfoListeners: MutableList<(View, AccessibilityNodeInfoCompat) -> Unit>

    fun addEventListener(listener: (View, AccessibilityEvent) -> Unit) {
        eventListeners.add(listener)
    }

    fun addInfoListener(listener: (View, AccessibilityNodeInfoCompat) -> Unit) {
        nodeInfoListeners.add(listener)
    }

    fun notifyAccessibilityEvent(host: View, event: AccessibilityEvent) {
        eventListeners.forEach { it(host, event) }
    }

    fun notifyNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        nodeInfoListeners.forEach { it(host, info) }
    }
}
