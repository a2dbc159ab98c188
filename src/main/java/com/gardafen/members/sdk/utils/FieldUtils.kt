package com.gardafen.members.sdk.utils

import android.util.Base64
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Screen
import org.json.JSONObject
import java.security.PrivateKey
import java.security.Signature

/**
 * Helpers for fields and screens. The value accessors read what the server put in a field's or a
 * screen's "data" object: an entry of data itself, else an entry of its field_data (for a field) or
 * screen_data (for a screen) object.
 */
object FieldUtils {

    /** The field's value for key, or null; JSON null reads as null. */
    @JvmStatic
    fun getValue(formField: FormField?, key: String): Any? {
        val data = formField?.data ?: return null
        return valueIn(data, "field_data", key)
    }

    /** The screen's value for key, or null; JSON null reads as null. */
    @JvmStatic
    fun getValue(screen: Screen?, key: String): Any? {
        val data = screen?.data ?: return null
        return valueIn(data, "screen_data", key)
    }

    private fun valueIn(data: Map<String, Any?>, nested: String, key: String): Any? {
        if (data.containsKey(key)) return data[key]
        val inner = data[nested] as? JSONObject ?: return null
        return inner.opt(key)?.takeIf { it != JSONObject.NULL }
    }

    /** The number in text, or null when it is not one. */
    @JvmStatic
    fun parseFloatOrNull(text: String?): Float? = text?.trim()?.toFloatOrNull()

    /** The whole number in text, or -1 when it is not one. */
    @JvmStatic
    fun parseIntOrMinusOne(text: String?): Int = text?.trim()?.toIntOrNull() ?: -1

    /**
     * The member's data is not written to the database while the data store keeps it in memory
     * (biometrics off).
     */
    @JvmStatic
    fun isUserStorageDisabled(): Boolean = SdkCore.dataStore?.dataInMemory == true

    /**
     * Binds key to the device: the SHA256withRSA signature of its UTF-8 bytes with privateKey,
     * Base64 without line breaks. The same key and private key always give the same result.
     */
    @JvmStatic
    fun transformWithPrivateKey(key: String, privateKey: PrivateKey): String {
        val signature = Signature.getInstance("SHA256withRSA")
        signature.initSign(privateKey)
        signature.update(key.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP)
    }
}
