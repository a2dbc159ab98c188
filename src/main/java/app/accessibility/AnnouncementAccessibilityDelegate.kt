/*
 * Gives a view an accessibility label drawn from an announcement string, which is resolved through
 * the injected StringLookup each time the label is read. The create factory builds the delegate
 * and installs it on the view, and the init block marks the view important for accessibility.
 * Assigning unlocalizedAnnouncement goes through AnnouncementProperty, whose afterChange calls the
 * owner's invalidate after each assignment, even one that repeats the current value.
 */
package app.accessibility

import android.view.View
import android.widget.Button
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import app.core.StringLookup
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

/**
 * A delegate that speaks arbitrary view contents to talkback.
 */
class AnnouncementAccessibilityDelegate(
    view: View,
    announcement: String?,
    private val stringResource: StringLookup
) : ViewAccessibilityBase<View>(view) {
    var unlocalizedAnnouncement: String? by AnnouncementProperty(announcement, this)
        private set

    companion object {
        @JvmStatic
        fun create(view: View, stringResource: StringLookup, announcement: String?): AnnouncementAccessibilityDelegate {
            val delegate = AnnouncementAccessibilityDelegate(view, announcement, stringResource)
            // Until this runs, the view's accessibility node info is not built by this delegate.
            ViewCompat.setAccessibilityDelegate(view, delegate)
            return delegate
        }
    }

    init {
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    override fun String.localize(vararg params: Any?): String {
        // Use the provided string lookup to resolve resources.
        return stringResource.lookup(this)
    }

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        // Always reported as a button, without checking interactivity.
        info.className = Button::class.qualifiedName
    }

    override fun getLabelText(): String? {
        // A null announcement gives a null label; otherwise the stored text is used as the lookup
        // key.
        return unlocalizedAnnouncement?.localize()
    }

    class AnnouncementProperty(initialValue: String?, private val owner: AnnouncementAccessibilityDelegate) : ObservableProperty<String?>(initialValue) {
        override fun afterChange(property: KProperty<*>, oldValue: String?, newValue: String?) {
            owner.invalidate()
        }
    }
}
