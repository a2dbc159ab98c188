package app.json

import org.json.JSONObject

/**
 * Builds a [T] from a JSON object.
 */
interface JsonDeserializer<T> {

    fun fromJson(rawData: JSONObject): T

    /**
     * Null for a null object, or when [fromJson] throws.
     */
    fun fromJsonOrNull(rawData: JSONObject?): T? =
        rawData?.let { runCatching { fromJson(it) }.getOrNull() }
}
