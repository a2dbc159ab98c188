package app.forms

import org.json.JSONArray
import org.json.JSONObject

/** The entries of the array that are JSON objects, in order; other entries are skipped. */
fun JSONArray.asJsonObjects(): List<JSONObject> =
    (0 until length()).mapNotNull { optJSONObject(it) }

object JsonArrayUtils {

    /** Puts every entry of source into target, replacing target's entries of the same key. */
    @JvmStatic
    fun merge(target: JSONObject, source: JSONObject) {
        source.keys().forEach { key -> target.put(key, source.opt(key)) }
    }

    /** A new object with the entries whose key passes keep. */
    fun JSONObject.filterKeys(keep: JSONObject.(String) -> Boolean): JSONObject {
        val result = JSONObject()
        keys().forEach { key -> if (keep(key)) result.put(key, opt(key)) }
        return result
    }
}
