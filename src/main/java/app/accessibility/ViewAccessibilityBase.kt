package app.accessibility

import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.gardafen.members.sdk.SdkCore

/**
 * Base of the screen-reader delegates. A subclass says what its host view is called (label), what
 * kind of control it is (role), its state or value, and how to act on it (hint); the base puts
 * them in the node info the screen reader reads. A null text leaves that part as the view has it.
 */
abstract class ViewAccessibilityBase<V : View>(protected val view: V) : AccessibilityDelegateCompat() {

    protected open fun getLabelText(): String? = null

    protected open fun getRoleDescription(): String? = null

    protected open fun getStateDescription(): String? = null

    protected open fun getActionHint(): String? = null

    /** This text in the user's language, with args filled into its placeholders. */
    protected open fun String.localize(vararg args: Any?): String =
        SdkCore.sdkHelper.getLocalizedString(this, *args)

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        initializeNodeInfo(host, info)
    }

    /** Fills the node info from the texts above; runs after the view has filled in its own. */
    protected open fun initializeNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        getLabelText()?.let { info.contentDescription = it }
        getRoleDescription()?.let { info.roleDescription = it }
        getStateDescription()?.let { info.stateDescription = it }
        getActionHint()?.let { info.hintText = it }
    }

    /** Tells the screen reader the texts changed, so it reads the new ones. */
    fun invalidate() {
        view.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
    }
}
