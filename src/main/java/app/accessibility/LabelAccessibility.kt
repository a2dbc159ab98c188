/*
 * Describes a form text label to screen readers, presenting it as a button when its field has an
 * action or click listener, or when the isActionable callback returns true. A precomputed flag
 * decides whether the label offers a links menu, and that flag drives both the long-press state
 * set in node info and the spoken hint. Label text walks a fallback chain of field and view text.
 */
package app.accessibility

import android.view.View
import app.ui.titleContainsLink
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.TdFieldView
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

internal class LabelAccessibility(
    view: FormTextLabelTextView,
    field: FormField?,
    isActionable: () -> Boolean = { false }) : FormFieldAccessibilityBase<FormTextLabelTextView>(view, field, isActionable)
{
    /**
     * Whether a links menu is offered on long press.
     */
    private val linkMenuAvailable =
        field?.let { labelField ->
            (labelField.title != null && !labelField.links.isNullOrEmpty() &&
                labelField.links.any { link ->
                    link.url != "http://bold" &&
                        labelField.titleContainsLink(link)
                })
                || (labelField.links?.size ?: 0) > 1
        } ?: false

    init {
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES)
    }

    override fun getRoleDescription(): String? {
        val field = this.field ?: return null
        return if (field.action != null || field.clickActionListener != null || isActionable()) {
            "button".localize()
        } else {
            null
        }
    }

    override fun getLabelText(): String? {
        // The first non-null candidate wins even when blank, so a blank accessibilityLabel skips
        // the title and view text and goes straight to the label view fallback.
        return (field?.accessibilityLabel
            ?: (if (field?.params?.let {
                    it.contains("TDFieldOptionHTML") ||
                        it.contains("TDFieldOptionMarkdown") ||
                        it.contains("TDFieldOptionIsLink")
                } != true) {
                // The title is only used when it carries no HTML, Markdown or link option
                field?.title
            } else {
                null
            })
            ?: view.text?.toString()
            ?: field?.name)
            .takeIf { !it.isNullOrBlank() }
            // Fall back to the text of the field's own label view
            ?: (field?.view as? FormTextLabelTextView)?.text?.toString().takeIf { !it.isNullOrBlank() }
    }

    /**
     * Hide the long click accessibility action when there is no links menu.
     */
    override fun initializeNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.initializeNodeInfo(host, info)
        // Long-press state is only changed in screen reader link mode with a field present;
        // otherwise the view keeps its own setting.
        if (view.isScreenReaderLinkMode()) field?.let {
            if (linkMenuAvailable) {
                host.isLongClickable = true
            } else {
                host.isLongClickable = false
                // cancelLongPress drops any long press already pending on the view.
                host.cancelLongPress()
            }
        }
    }

    override fun getActionHint(): String? {
        // Because && binds tighter than ||, an action or a listener is enough on its own. A single
        // link whose string matches the field text, ignoring case, counts only when the title is
        // set.
        val actionable = field?.run {
            action != null ||
                clickActionListener != null ||
                title != null &&
                !links.isNullOrEmpty() &&
                links.size == 1 &&
                links[0].string.equals(
                    text.toString(),
                    true)
        } ?: false
        // The date picker flag is read from the TdFieldView two parents up, not from this label's
        // own field.
        val tdFieldView = view.parent?.parent as? TdFieldView
        val isDatePicker = tdFieldView?.field?.params?.contains("TDFieldOptionDatePicker") == true
        return if (actionable) {
            "Double tap to activate".localize()
        } else if (linkMenuAvailable) {
            "Double tap and hold for links menu".localize()
        } else if (isDatePicker) {
            "Double tap to change %s dropdown selection".localize(getLabelText() ?: "")
        } else {
            null
        }
    }
}
