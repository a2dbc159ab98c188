/*
 * Computes text presentation for a form field on top of the shared style. It covers the rendered
 * text, alignment, bold, capitalization, link presence, line limit and header font. Among its own
 * values, only isBold can be reassigned after construction.
 */
package formfield

import android.content.Context
import androidx.core.text.HtmlCompat
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.utils.FieldUtils
import app.typography.TextAlignment2 as TextAlignment
import app.ui.getNumberOfLines

class FormTextFieldStyle(
    context: Context,
    private val field: FormField?,
) : FormFieldStyle(context, field) {

    /**
     * Markdown takes precedence over HTML, and a null field yields null text.
     */
    val text = if (field?.params?.contains("TDFieldOptionMarkdown") == true) {
        FieldUtils.setTextWithMarkdown(context, null, field?.title)
    } else if (field?.params?.contains("TDFieldOptionHTML") == true) {
        HtmlCompat.fromHtml(field.title, HtmlCompat.FROM_HTML_MODE_COMPACT)
    } else {
        field?.title
    }

    val alignment = resolveAlignment()
    var isBold = field?.params?.contains("TDFieldOptionBold") == true
    val isCapitalized = field?.params?.contains("TDFieldOptionCapitalizeCharacters") == true
    val hasLinks = field?.links?.isNotEmpty() == true

    val lineCount = field?.getNumberOfLines()
    /**
     * A line limit needs both the option and a non-null count from getNumberOfLines. The option
     * without a count leaves this false.
     */
    val hasLineLimit = field?.params?.contains("TDFieldOptionNumberOfLines") == true && lineCount != null
    /**
     * Either header font option is enough to set this.
     */
    val isHeaderFont = field?.params?.isNotEmpty() == true && (
            field?.params?.contains("TDFieldOptionFontHeader") == true
                || field?.params?.contains("TDFieldOptionFontMediumHeader") == true)

    private fun resolveAlignment(): TextAlignment {
        // An explicit layout alignment overrides the center option. With neither, the text is
        // left-aligned.
        return field?.layout?.textAlign ?: when {
            field?.params?.contains("TDFieldOptionTextAlignCenter") == true -> TextAlignment.CENTER
            else -> TextAlignment.LEFT
        }
    }
}
