package app.forms

import org.json.JSONArray
import org.json.JSONObject

/**
 * A copy of the object whose nested objects and arrays are copies too, so editing the copy at
 * any depth leaves this one as it is.
 */
fun JSONObject.deepCopy(): JSONObject {
    val copy = JSONObject()
    keys().forEach { key -> copy.put(key, deepCopyValue(opt(key))) }
    return copy
}

private fun deepCopyValue(value: Any?): Any? = when (value) {
    is JSONObject -> value.deepCopy()
    is JSONArray -> JSONArray().also { copy ->
        for (i in 0 until value.length()) copy.put(deepCopyValue(value.opt(i)))
    }
    else -> value
}

/** Puts value under key only when the object has no entry for key yet; returns the object. */
fun JSONObject.putIfAbsent(key: String, value: Any?): JSONObject {
    if (!has(key)) put(key, value)
    return this
}
