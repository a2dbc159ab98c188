/*
 * Builds display values for a label field. It renders the title as markdown, HTML or plain text,
 * places an optional image icon, and decides whether the label counts as a link.
 */
package formfield

import android.content.Context
import androidx.core.text.HtmlCompat
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelView
import app.ui.titleContainsLink

class FormLabelFieldStyle(
    context: Context,
    tdField: FormField,
) : FormFieldStyle(context, tdField) {

    /**
     * Markdown wins when both markdown and HTML options are present, because it is checked first.
     */
    val label: CharSequence = when {
        tdField.params?.contains("TDFieldOptionMarkdown") == true -> FieldUtils.setTextWithMarkdown(
            context, null, tdField.title
        )
        tdField.params?.contains("TDFieldOptionHTML") == true ->
            HtmlCompat.fromHtml(tdField.title, HtmlCompat.FROM_HTML_MODE_COMPACT)
        else -> tdField.title
    }

    val hasImage = tdField.image.length > 0
    /**
     * An empty image string means no icon, so the position is null. Otherwise the icon goes on the
     * right unless the left-icon option is set.
     */
    val iconPosition = when {
        !hasImage -> null
        tdField.params?.contains("TDFieldOptionIconLeft") == true -> FormTextLabelView.IconSide.LEFT
        else -> FormTextLabelView.IconSide.RIGHT
    }

    val isFooter = tdField.isFooter

    // True when the field has an action type, or a non-bold link that appears in its title.
    val hasBoldLink = when {
        (tdField.action != null || tdField.clickActionListener != null) && !tdField.action?.type.isNullOrEmpty() -> true
        // A click listener alone never satisfies the first branch, because it also needs an action
        // with a non-empty type. Links are checked only when the title is non-null and the list is
        // non-empty.
        tdField.title != null && tdField.links != null && tdField.links.isNotEmpty() ->
            tdField.links.any { "http://bold" != it.url && tdField.titleContainsLink(it) }
        else -> false
    }
}
