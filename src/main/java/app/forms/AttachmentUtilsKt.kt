/*
 * Helpers for form attachments and their display: reading a field's attachment list, choosing a
 * file-type icon, placing an icon with margins, filtering out the default colour, comparing int
 * ranges and formatting a byte count. Each function stands alone and they share no state.
 */
package app.forms

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.annotation.DrawableRes
import app.api.FileExtensions.FileExtension
import app.resources.Drawables
import app.ui.DimensionHelper
import app.ui.getFieldData
import chat.AttachmentData
import colors.ColorProvider
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.utils.FieldUtils
import org.json.JSONArray

fun FormField.getAttachments(): JSONArray? {
    val attachments = getFieldData()?.optJSONArray("attachments")
    // When there is no "attachments" array, a single "attachment" object is wrapped in a
    // one-element array; the result is null when neither key is present or the field has no data.
    return if (attachments == null) getFieldData()?.optJSONObject("attachment")?.let { JSONArray().apply { put(it) }}
    else attachments
}

@SuppressLint("DefaultLocale")
fun ImageView.setFileIcon(file: AttachmentData?) {
    // A null file or extension, or any extension not listed below, falls through to the generic
    // icon.
    val extension = file?.attachmentExtension?.lowercase()
    val drawable = when (extension) {
        FileExtension.PDF.value -> Drawables.ic_file_pdf
        FileExtension.DOC.value -> Drawables.ic_file_doc
        FileExtension.DOCX.value -> Drawables.ic_file_docx
        FileExtension.XLS.value -> Drawables.ic_file_xls
        FileExtension.XLSX.value -> Drawables.ic_file_xlsx
        FileExtension.GIF.value -> Drawables.ic_file_gif
        else -> Drawables.ic_file_generic
    }
    setImageResource(drawable)
}

fun ImageView.setIconWithMargin(@DrawableRes resId: Int, leftMargin: Int, endMargin: Int) {
    visibility = View.VISIBLE
    setImageResource(resId)
    // This cast throws unless the view's current layout params are LinearLayout.LayoutParams;
    // reassigning them afterwards makes the view apply the changed margins.
    val layoutParams = layoutParams as LinearLayout.LayoutParams
    layoutParams.leftMargin = leftMargin
    // On tablets the endMargin argument is ignored and a fixed 8dp is used instead.
    layoutParams.rightMargin = if (FieldUtils.isTablet()) DimensionHelper.dpToPx(8) else endMargin
    this.layoutParams = layoutParams
}

/**
 * Returns null for ColorProvider.DEFAULT so callers can fall back with the elvis operator.
 */
fun Int.boxIfValid(): Int? = takeUnless {
    it == ColorProvider.DEFAULT
}

/**
 * For example, 1..10 contains 3..5, but not 3..12 or 2..8 step 2, because the steps must match.
 */
fun IntRange.containsRange(subRange: IntRange): Boolean = first <= subRange.first &&
        last >= subRange.last &&
        step == subRange.step

/**
 * Assembles a more human-friendly file size.
 *
 * Uses a factor of 1024 between units; megabyte and gigabyte values are truncated to whole units.
 *
 * @param bytes the file size in bytes.
 * @return the human-friendly file size.
 */
fun formatFileSize(bytes: Int): String {
    // Integer division truncates at every step: 1536 bytes gives 1 and "1 KB"; 3,000,000 bytes
    // gives 2929 KB, then 2 and "2.0 MB". Under 1024 bytes, kilobyte is 0 and the else branch
    // prints the raw count, such as "500 byte".
    val kilobyte = bytes / 1024
    return when (kilobyte) {
        in 1 until 1024 -> "$kilobyte KB"
        in 1024 until 1048576 -> "${(kilobyte / 1024).toFloat()} MB"
        in 1048576..Int.MAX_VALUE -> "${(kilobyte / 1024 / 1024).toFloat()} GB"
        else -> "$bytes byte"
    }
}
