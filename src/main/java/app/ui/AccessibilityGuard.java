/*
 * Accessibility delegate that suppresses hover-enter and accessibility-focused events while the
 * main activity reports busy. It also refuses accessibility focus while the activity is busy or an
 * SDK update is pending.
 */
package app.ui;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;

public class AccessibilityGuard extends View.AccessibilityDelegate {

    @Override
    public void sendAccessibilityEvent(View host, int eventType) {
        // Any other event type, or these two when not busy, goes to the default handling.
        if ((eventType == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER ||
                eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) && MainActivity.instance.isBusy()) {
            // Suppressed while the activity is busy.
        }
        else {
            super.sendAccessibilityEvent(host, eventType);
        }

    }

    @Override
    public boolean performAccessibilityAction(View host, int action, Bundle args) {
        // Returning false reports that the action was not performed, so the view does not take
        // focus. Other actions go to the default handling.
        if (action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS && (MainActivity.instance.isBusy() || SdkCore.isPendingUpdate)) {
            return false;
        }
        return super.performAccessibilityAction(host, action, args);
    }


}
