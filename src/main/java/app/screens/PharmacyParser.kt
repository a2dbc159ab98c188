/*
 * Builds a PharmacyItem from a flat JSONObject whose keys, such as "Address|City", are read
 * literally as single names. optString gives an empty string for any missing key, and a display
 * address is then composed from the address parts.
 */
package app.screens

import android.text.SpannableStringBuilder
import app.forms.replaceText
import app.json.JsonDeserializer
import com.gardafen.members.sdk.data.PharmacyItem
import org.json.JSONObject

/**
 * Utility class for parsing [PharmacyItem] objects from a [JSONObject].
 */
internal object PharmacyParser: JsonDeserializer<PharmacyItem> {

    override fun fromJson(rawData: JSONObject): PharmacyItem {
        val obj = PharmacyItem()
        obj.rawData = rawData
        obj.storeName = rawData.optString("StoreName")
        obj.addressLine1 = rawData.optString("Address|AddressLine1")
        obj.addressLine2 = rawData.optString("Address|AddressLine2")
        obj.state = rawData.optString("Address|State")
        obj.zip = rawData.optString("Address|ZipCode")
        obj.primaryPhone = rawData.optString("PrimaryPhone")
        obj.pharmacy_id = rawData.optString("id")
        obj.erxVendorId = rawData.optString("erx_vendor_id")
        obj.erxVendorCode = rawData.optString("erx_vendor_code")
        obj.distance = rawData.optString("distance")
        obj.city = rawData.optString("Address|City")
        obj.isBranded = rawData.optString("isBranded")

        // A missing or non-numeric coordinate leaves the PharmacyItem's default value in place.
        obj.lat = rawData.optString("Address|Latitude").toDoubleOrNull() ?: obj.lat
        obj.lng = rawData.optString("Address|Longitude").toDoubleOrNull() ?: obj.lng

        // Composed only when some address part is present; e.g. addressLine1 A, city C, state S
        // and zip Z give "A\nC, S Z", while only city C still keeps the separators, giving "\nC,
        // ".
        if (obj.addressLine1.isNotEmpty() || obj.city.isNotEmpty() || obj.state.isNotEmpty() || obj.zip.isNotEmpty()) {
            val addressString: SpannableStringBuilder = obj.addressString
            replaceText(addressString, "" + obj.addressLine1 + "\n" + obj.city + ", " + obj.state + " " + obj.zip)
        }

        return obj
    }
}
