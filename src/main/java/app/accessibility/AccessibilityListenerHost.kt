package app.accessibility

import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

/**
 * An accessibility delegate that others can hook: listeners added here run on each accessibility
 * event and on each node info the host view fills in. The lists returned are the delegate's own
 * (mutable) lists, so listeners added later show through.
 */
interface AccessibilityListenerHost {
    fun getEventListeners(): List<(View, AccessibilityEvent) -> Unit>
    fun getInfoListeners(): List<(View, AccessibilityNodeInfoCompat) -> Unit>

    fun addEventListener(listener: (View, AccessibilityEvent) -> Unit) {
        (getEventListeners() as MutableList).add(listener)
    }

    fun addInfoListener(listener: (View, AccessibilityNodeInfoCompat) -> Unit) {
        (getInfoListeners() as MutableList).add(listener)
    }

    fun notifyEventListeners(host: View, event: AccessibilityEvent) {
        getEventListeners().forEach { it(host, event) }
    }

    fun notifyInfoListeners(host: View, info: AccessibilityNodeInfoCompat) {
        getInfoListeners().forEach { it(host, info) }
    }
}
