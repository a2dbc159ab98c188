package app.forms

import android.content.Context
import app.ui.ColorUtils
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.utils.CardTypeDetector.CardType

/**
 * Helpers for the texts and colour names the server sends with fields.
 */
object StringResources {

    /** The colour a server colour name (or "0x" hex string) stands for; null when there is none. */
    @JvmStatic
    fun parseColor(name: String?, context: Context): Int? {
        if (name.isNullOrBlank()) return null
        return ColorUtils.resolveNamedColor(context, name)
    }

    /** A field's format hint (e.g. its helper text "MM/DD/YYYY") in the user's language. */
    @JvmStatic
    fun formatHint(hint: String): String = SdkCore.sdkHelper.getLocalizedString(hint)

    /** The digits of text alone, e.g. "4111 1111-1111" gives "411111111111". */
    @JvmStatic
    fun sanitize(text: String?): String = text?.filter { it.isDigit() } ?: ""

    /**
     * The card number's digits in the groups printed on the card: 4-6-5 for American Express,
     * else groups of four, separated by spaces.
     */
    @JvmStatic
    fun formatCardNumber(text: String?, type: CardType): String {
        val digits = sanitize(text)
        if (type != CardType.AMEX) return digits.chunked(4).joinToString(" ")
        val parts = ArrayList<String>()
        var start = 0
        for (size in listOf(4, 6, 5)) {
            if (start >= digits.length) break
            val end = minOf(start + size, digits.length)
            parts.add(digits.substring(start, end))
            start = end
        }
        if (start < digits.length) parts.add(digits.substring(start))
        return parts.joinToString(" ")
    }
}

/** The first letter of each word of the name, upper-cased; "" for a null or blank name. */
fun String?.formatInitials(): String =
    this?.trim()?.split(Regex("\\s+"))?.filter { it.isNotEmpty() }
        ?.joinToString("") { it.substring(0, 1).uppercase() } ?: ""
