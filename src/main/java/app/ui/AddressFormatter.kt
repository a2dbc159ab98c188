/*
 * Builds a multi-line pharmacy label: the name, then the address block, then a phone line labelled
 * with the SDK's localized string for "Phone". Null or empty address parts are skipped.
 */
package app.ui

import com.gardafen.members.sdk.SdkCore

fun formatPharmacyText(
    name: String?,
    addressLine1: String?,
    addressLine2: String?,
    city: String?,
    state: String?,
    postalCode: String?,
    phone: String?,
): String {
    val address = buildString {
        // addressLine1
        if (!addressLine1.isNullOrEmpty()) {
            append(addressLine1)
            append("\n")
        }

        // addressLine2
        if (!addressLine2.isNullOrEmpty()) {
            append(addressLine2)
            append("\n")
        }

        if (!city.isNullOrEmpty()) {
            append(city).append(",")
        }
        if (!state.isNullOrEmpty()) {
            append(" ").append(state)
        }
        if (!postalCode.isNullOrEmpty()) {
            // A 9-character code keeps only its first five, so "123456789" prints as "12345",
            // while "12345-6789" has 10 characters and stays whole.
            val postalCode = if (postalCode.length == 9) postalCode.substring(0, 5) else postalCode
            append(" ").append(postalCode)
        }
    }
    return "$name\n$address\n${SdkCore.sdkHelper.getLocalizedString("Phone")} $phone"
}
