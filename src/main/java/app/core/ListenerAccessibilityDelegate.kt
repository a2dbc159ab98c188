/*
 * Wraps an optional accessibility delegate so that each overridden callback goes to it when
 * present and to the platform default otherwise, while extra listeners observe initialized events
 * and node info. Listeners are held in two lists, filled at construction or later through the host
 * interface, and run only after the delegate or default has done its work. The companion lets
 * other code reach a wrapped ButtonAccessibility starting from a view.
 */
package app.core

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import app.accessibility.AccessibilityListenerHost
import app.accessibility.ButtonAccessibility

internal class ListenerAccessibilityDelegate(private val delegate: AccessibilityDelegateCompat?,
                                             eventListener: ((View, AccessibilityEvent) -> Unit)?,
                                             infoListener: ((View, AccessibilityNodeInfoCompat) -> Unit)?) : AccessibilityDelegateCompat(),
    AccessibilityListenerHost {

    /**
     * The getters below hand out these same list objects rather than copies.
     */
    private val eventListeners = mutableListOf<(View, AccessibilityEvent) -> Unit>()
    private val infoListeners = mutableListOf<(View, AccessibilityNodeInfoCompat) -> Unit>()

    /**
     * Constructor listeners go through the same add methods that later callers use.
     */
    init {
        eventListener?.let { addEventListener(it) }
        infoListener?.let { addInfoListener(it) }
    }

    companion object {

        // Returns the wrapped delegate of the view when it is a ButtonAccessibility.
        @JvmStatic
        fun getViewDelegate(view: View): ButtonAccessibility? {

            val delegate = ViewCompat.getAccessibilityDelegate(view)

            // A view with no delegate, another delegate type, or a wrapped delegate that is not a
            // ButtonAccessibility all yield null.
            return if (delegate is ListenerAccessibilityDelegate) {
                delegate.delegate as? ButtonAccessibility
            } else {
                null
            }
        }
    }

    /**
     * The cast changes only the static type; callers receive the live mutable list.
     */
    override fun getInfoListeners() = infoListeners as List<(View, AccessibilityNodeInfoCompat) -> Unit>

    override fun getEventListeners() = eventListeners as List<(View, AccessibilityEvent) -> Unit>

    /**
     * For Boolean and Unit results a present delegate always yields a non-null value, so super
     * runs only when no delegate was given.
     */
    override fun dispatchPopulateAccessibilityEvent(host: View,  event: AccessibilityEvent) = delegate?.dispatchPopulateAccessibilityEvent(host, event) ?: super.dispatchPopulateAccessibilityEvent(
        host, event
    )

    /**
     * Unlike the other forwards, a delegate that returns a null provider also falls through to the
     * default provider.
     */
    override fun getAccessibilityNodeProvider(host: View)= delegate?.getAccessibilityNodeProvider(host) ?: super.getAccessibilityNodeProvider(host)

    override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) {
        delegate?.onInitializeAccessibilityEvent(host, event) ?: super.onInitializeAccessibilityEvent(host, event)
        // Listeners are notified after the event is initialized, so they see its filled fields.
        notifyEventListeners(host, event)
    }

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        delegate?.onInitializeAccessibilityNodeInfo(host, info) ?: super.onInitializeAccessibilityNodeInfo(host, info)
        // Same order for node info: listeners run only after the info has been set up.
        notifyInfoListeners(host, info)
    }

    /**
     * Populating is forwarded without notifying listeners; only the two initialization hooks reach
     * them.
     */
    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
        delegate?.onPopulateAccessibilityEvent(host, event) ?: super.onPopulateAccessibilityEvent(host, event)
    }

    override fun onRequestSendAccessibilityEvent(group: ViewGroup, view: View, event: AccessibilityEvent) = delegate?.onRequestSendAccessibilityEvent(
        group, view, event
    ) ?: super.onRequestSendAccessibilityEvent(group, view, event)

    override fun performAccessibilityAction(host: View, action: Int, arguments: Bundle?) = delegate?.performAccessibilityAction(host, action, arguments) ?: super.performAccessibilityAction(
        host, action, arguments)

    override fun sendAccessibilityEvent(host: View, eventType: Int) {
        delegate?.sendAccessibilityEvent(host, eventType) ?: super.sendAccessibilityEvent(host, eventType)
    }

    override fun sendAccessibilityEventUnchecked(host: View, event: AccessibilityEvent) {
        delegate?.sendAccessibilityEventUnchecked(host, event) ?: super.sendAccessibilityEventUnchecked(host, event)
    }
}
