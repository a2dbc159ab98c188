package app.ui

import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo
import android.webkit.WebView

/**
 * Finds where the element focused inside a WebView's page is, through the page's accessibility
 * nodes, so a scrolling parent can keep it in sight.
 */
class WebFocusTracker(private val webView: WebView) {

    /**
     * The focused element's bounds in the WebView's own pixels (0,0 is its top left), or the whole
     * view's drawing rect when the page reports no focused element.
     */
    fun getFocusedRect(): Rect {
        val rect = Rect()
        val node = webView.accessibilityNodeProvider?.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)
        if (node == null) {
            webView.getFocusedRect(rect)
            return rect
        }
        node.getBoundsInScreen(rect)
        val origin = IntArray(2)
        webView.getLocationOnScreen(origin)
        rect.offset(-origin[0], -origin[1])
        return rect
    }
}
