/*
 * Checks non-empty text against the ordered rules in the field's "regex_validation" array and
 * returns a pair of the pass flag and the first failing rule's error text; null or empty text
 * fails with no message.
 */
@file:JvmName("RegexValidationKt")

package app.forms

import android.util.Pair
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.utils.FieldUtils
import org.json.JSONArray
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException

fun FormField.validateRegex(text: String?): Pair<Boolean, String?> {
    if (text.isNullOrEmpty()) return Pair(false, null)
    val extraRegexes = FieldUtils.getValue(this, "regex_validation")
    // Without a rule array, any non-empty text passes.
    if (extraRegexes !is JSONArray) return Pair(true, null)

    extraRegexes.asJsonObjects().forEach { json ->
        val pattern = json.optString("pattern")
        // Rules with an empty or uncompilable pattern are skipped rather than failing.
        if (pattern.isEmpty()) return@forEach
        val p = try {
            Pattern.compile(pattern)
        } catch (e: PatternSyntaxException) {
            return@forEach
        }
        // Unknown types always fail; for example "inverse_find" with pattern \d fails on "a1"
        // because find returns true.
        val passesTest = when (val type = json.optString("type")) {
            "find" -> p.matcher(text).find()
            "inverse_find" -> !p.matcher(text).find()
            else -> false
        }
        // If the text doesn't pass the test, show the warning on the error field or blank
        if (!passesTest) {
            return Pair(false, json.optString("error"))
        }
    }
    return Pair(true, null)
}
