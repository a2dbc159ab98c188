package app.accessibility

import android.view.View
import android.view.accessibility.AccessibilityEvent
import g0.b_2

internal open class AccessibilityDelegate2
    : androidx.core.view.a_2(),
    AccessibilityListenerHost
{
    override val eventListeners: MutableList<(View, AccessibilityEvent) -> Unit> = ArrayList()
    override val nodeInfoListeners: MutableList<(View, b_2) -> Unit> = ArrayList()

    // Listeners run after the superclass handling, so they see the event and node info as the
    // superclass left them.
    override fun j(host: View, event: AccessibilityEvent) {
        super.j(host, event)
        notifyAccessibilityEvent(host, event)
    }

    override fun k(host: View, info: b_2) {
        super.k(host, info)
        notifyNodeInfo(host, info)
    }
}
