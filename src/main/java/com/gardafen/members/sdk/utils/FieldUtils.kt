package com.gardafen.members.sdk.utils

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.RectF
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Environment
import android.preference.PreferenceManager
import android.util.Base64
import android.util.Pair
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.view.inputmethod.InputMethodManager
import android.widget.RadioButton
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.resources.Dimens
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Screen
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.Priority
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.ISODateTimeFormat
import org.json.JSONObject
import java.io.File
import java.security.PrivateKey
import java.security.Signature
import java.text.DateFormat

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

    /** A number, or the whole number in a string; anything else is 0. */
    @JvmStatic
    fun toIntValue(value: Any?): Int = when (value) {
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull() ?: 0
        else -> 0
    }

    /**
     * A rect from the numbers in text: "{{x, y}, {w, h}}" or four numbers give position and size,
     * two numbers give a size at 0,0. Anything else gives null.
     */
    @JvmStatic
    fun parseRect(text: String?): RectF? {
        val numbers = Regex("-?\\d+(\\.\\d+)?").findAll(text ?: return null).map { it.value.toFloat() }.toList()
        return when (numbers.size) {
            4 -> RectF(numbers[0], numbers[1], numbers[0] + numbers[2], numbers[1] + numbers[3])
            2 -> RectF(0f, 0f, numbers[0], numbers[1])
            else -> null
        }
    }

    /** The text of an asset file, read as UTF-8; throws when the asset cannot be read. */
    @JvmStatic
    fun readAssetText(context: Context, path: String): String =
        context.assets.open(path).use { it.readBytes().toString(Charsets.UTF_8) }

    /** The drawable resource with the given name, or 0 when there is none. */
    @JvmStatic
    fun getResourceId(context: Context, name: String?): Int {
        if (name.isNullOrEmpty()) return 0
        return context.resources.getIdentifier(name, "drawable", context.packageName)
    }

    /**
     * A field title as it reads inside a message ("%s field is missing"): without markup, required
     * markers (*) and a trailing colon.
     */
    @JvmStatic
    fun normalizeTitle(title: String?): String {
        if (title == null) return ""
        return title.replace(Regex("<[^>]*>"), "")
            .replace("*", "")
            .trim()
            .removeSuffix(":")
            .trim()
    }

    /** A card number passes the Luhn check: 12 to 19 digits whose checksum is a multiple of 10. */
    @JvmStatic
    fun isValidCreditCard(number: String?): Boolean {
        val digits = number ?: return false
        if (digits.length !in 12..19 || !digits.all { it.isDigit() }) return false
        var sum = 0
        for (i in digits.indices) {
            var digit = digits[digits.length - 1 - i] - '0'
            if (i % 2 == 1) {
                digit *= 2
                if (digit > 9) digit -= 9
            }
            sum += digit
        }
        return sum % 10 == 0
    }

    /** Copies every entry of json into map, replacing entries of the same name. */
    @JvmStatic
    fun copyInto(map: MutableMap<String, Any?>, json: JSONObject?) {
        json ?: return
        for (key in json.keys()) {
            map[key] = json.opt(key)?.takeIf { it != JSONObject.NULL }
        }
    }

    /**
     * The field before this one in its list, with its view; both are null when the field is first
     * or in no list.
     */
    @JvmStatic
    fun findPreviousPair(field: FormField): Pair<FormField?, View?> {
        val fields = field.fields ?: return Pair(null, null)
        val index = fields.indexOf(field)
        if (index <= 0) return Pair(null, null)
        val previous = fields[index - 1]
        return Pair(previous, previous.view)
    }

    @JvmStatic
    fun getPreferences(context: Context): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    @JvmStatic
    fun isActivityAlive(activity: Activity?): Boolean =
        activity != null && !activity.isFinishing && !activity.isDestroyed

    /** Hides the soft keyboard from the activity's focused view (or its window). */
    @JvmStatic
    fun hideKeyboard(activity: Activity?) {
        activity ?: return
        val view = activity.currentFocus ?: activity.window?.decorView ?: return
        val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        manager?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    @JvmStatic
    fun isNetworkAvailable(context: Context?): Boolean {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        @Suppress("DEPRECATION")
        return manager.activeNetworkInfo?.isConnected == true
    }

    /** Whether the device has a connected network, seen through the SDK's context. */
    @JvmStatic
    fun isNetworkAvailable(): Boolean = isNetworkAvailable(SdkCore.context)

    @JvmStatic
    fun isAccessibilityEnabled(context: Context?): Boolean {
        val manager = context?.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        return manager?.isEnabled == true
    }

    @JvmStatic
    fun isBluetoothEnabled(): Boolean {
        @Suppress("DEPRECATION")
        return BluetoothAdapter.getDefaultAdapter()?.isEnabled == true
    }

    /** A screen at least 600 dp wide on its shortest side. */
    @JvmStatic
    fun isTablet(): Boolean =
        (SdkCore.context?.resources?.configuration?.smallestScreenWidthDp ?: 0) >= 600

    @JvmStatic
    fun isAppAvailable(context: Context, packageName: String): Boolean = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /** Where downloaded files go: the app's external Downloads folder, else its files folder. */
    @JvmStatic
    fun getDownloadDirectory(context: Context): File =
        context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir

    @JvmStatic
    fun createRadioButton(context: Context): RadioButton = RadioButton(context)

    /** An ISO-8601 date or date-time ("2024-03-05", "2024-03-05T10:00:00Z"), or null. */
    @JvmStatic
    fun parseDateTime(text: String?): DateTime? {
        if (text.isNullOrBlank()) return null
        return try {
            ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(text.trim())
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /** The zone with the given id, or the device's zone when the id is blank or unknown. */
    @JvmStatic
    fun toDateTimeZone(zoneId: String?): DateTimeZone = try {
        if (zoneId.isNullOrBlank()) DateTimeZone.getDefault() else DateTimeZone.forID(zoneId)
    } catch (e: IllegalArgumentException) {
        DateTimeZone.getDefault()
    }

    /**
     * An ISO date shown with pattern (a Joda pattern), or in the device's medium date style when
     * pattern is null. Text that is not a date is returned as it is.
     */
    @JvmStatic
    fun formatDate(pattern: String?, text: String?): String? {
        val date = parseDateTime(text) ?: return text
        return if (pattern == null) {
            DateFormat.getDateInstance(DateFormat.MEDIUM).format(date.toLocalDate().toDate())
        } else {
            DateTimeFormat.forPattern(pattern).print(date)
        }
    }

    /**
     * The Mobile-APP-Request header that names the app on every server request:
     * "<package>/<version name> (Android <release>)".
     */
    @JvmStatic
    fun getAppRequestHeader(context: Context): String {
        val version = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        return "${context.packageName}/${version ?: "unknown"} (Android ${Build.VERSION.RELEASE})"
    }

    /**
     * The app runs embedded in a host app (also called kiosk mode: the host opens it for one visit
     * and gets the screen back when it is closed). Nothing in this build embeds it, so it is off.
     */
    @JvmStatic
    fun isEmbeddedMode(): Boolean = false

    /** The letter spacing (in ems) the context's theme sets for text, 0 when it sets none. */
    @JvmStatic
    fun letterSpacingFor(context: Context): Float {
        val values = context.obtainStyledAttributes(intArrayOf(android.R.attr.letterSpacing))
        try {
            return values.getFloat(0, 0f)
        } finally {
            values.recycle()
        }
    }

    /**
     * The notice a service shows while it runs in the foreground: the app's name and text (none
     * when null) on channelId, which is made when it doesn't exist yet.
     */
    @JvmStatic
    @JvmOverloads
    fun createNotification(context: Context, channelId: String, text: String? = null): Notification {
        val appName = context.applicationInfo.loadLabel(context.packageManager).toString()
        if (Build.VERSION.SDK_INT >= 26) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (manager.getNotificationChannel(channelId) == null) {
                manager.createNotificationChannel(NotificationChannel(channelId, appName, NotificationManager.IMPORTANCE_LOW))
            }
        }
        return NotificationCompat.Builder(context, channelId)
            .setSmallIcon(SdkCore.sdkHelper?.smallIconResId ?: context.applicationInfo.icon)
            .setContentTitle(appName)
            .setContentText(text)
            .build()
    }

    /** Told whether the device's location settings satisfy a high-accuracy request. */
    interface LocationSettingsCallback {
        fun onSuccess(response: LocationSettingsResponse)
        fun onFailure(e: Exception)
    }

    /**
     * Asks Play services whether the location settings allow a high-accuracy request; the answer
     * comes later through callback (a ResolvableApiException on failure when the user can fix it).
     */
    @JvmStatic
    fun checkLocationSettings(activity: Activity, callback: LocationSettingsCallback) {
        val request = LocationSettingsRequest.Builder()
            .addLocationRequest(LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10000L).build())
            .build()
        LocationServices.getSettingsClient(activity).checkLocationSettings(request)
            .addOnSuccessListener { callback.onSuccess(it) }
            .addOnFailureListener { callback.onFailure(it) }
    }

    /**
     * The Piwik custom dimension a tracking data key goes to: the number the key ends with
     * ("5", "dimension5"), or -1 when it names none.
     */
    @JvmStatic
    fun getCustomDimensionId(key: String?): Int {
        val digits = key?.takeLastWhile { it.isDigit() }
        if (digits.isNullOrEmpty()) return -1
        val id = digits.toIntOrNull() ?: return -1
        return if (id > 0) id else -1
    }

    @JvmStatic
    fun hasPermission(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * A dialog is up over the activity (a shown dialog fragment), so back and swipe gestures must
     * not move the screens under it.
     */
    @JvmStatic
    fun hasBlockingDialog(activity: Activity?): Boolean {
        if (activity !is FragmentActivity) return false
        return activity.supportFragmentManager.fragments.any { it is DialogFragment && it.dialog?.isShowing == true }
    }

    /**
     * How the navigation bar shows its background: 0 paints the bar colour (no image, or no
     * drawable of that name), 1 shows the named drawable.
     */
    @JvmStatic
    fun imageMode(context: Context, backgroundImage: String?): Int =
        if (getResourceId(context, backgroundImage) == 0) 0 else 1

    /**
     * A card scanner is there to start. The base SdkHelper parses no scan result (a host app's
     * helper does), so there is none here.
     */
    @JvmStatic
    fun isCardScanAvailable(): Boolean = false

    /** Back from another activity (the card scanner) the form has the window again: no keyboard. */
    @JvmStatic
    fun handleActivityResult(activity: Activity?) {
        hideKeyboard(activity)
    }

    /** The biometric lock is skipped; nothing in this build skips it. */
    @JvmStatic
    fun isAuthBypassed(): Boolean = false

    /**
     * Geofence campaign and notification details are kept in the preferences instead of one
     * NotificationRecord a geofence; this build keeps the records.
     */
    @JvmStatic
    fun isGeofenceDataStored(): Boolean = false

    /** The app's location features are turned off (no location tip, no location pref); they are on. */
    @JvmStatic
    fun isLocationDisabled(): Boolean = false

    /** The calendar prompt is left out for every visit; it is shown here. */
    @JvmStatic
    fun isCalendarPromptSkipped(): Boolean = false

    /** The member is in as a guest (no member id sent); this build has no guest sessions. */
    @JvmStatic
    fun isGuestSession(activity: Activity?): Boolean = false

    /** The purple theme is the default brand's: a brand is set and it is the default one. */
    @JvmStatic
    fun isPurpleTheme(context: Context?): Boolean =
        SdkCore.brand != null && SdkCore.brand == SdkCore.defaultBrand

    /** The device can show Google maps (every device this build runs on). */
    @JvmStatic
    fun isMapsSupported(): Boolean = true

    /** Google Play services, which draw the map, are there and usable. */
    @JvmStatic
    fun isMapsAvailable(context: Context): Boolean =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS

    /** "enabled" or "disabled", as the server's service_status_bluetooth param takes it. */
    @JvmStatic
    fun getBluetoothStatus(): String = if (isBluetoothEnabled()) "enabled" else "disabled"

    /** "enabled" or "disabled": whether the device's location service is on. */
    @JvmStatic
    fun getLocationServiceStatus(context: Context): String {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        return if (manager != null && LocationManagerCompat.isLocationEnabled(manager)) "enabled" else "disabled"
    }

    /** "granted" or "denied" for permission. */
    @JvmStatic
    fun getPermissionStatus(context: Context, permission: String): String =
        if (hasPermission(context, permission)) "granted" else "denied"

    /** The space under a field when nothing else sets it. */
    @JvmStatic
    fun getDefaultBottomMargin(context: Context): Int =
        context.resources.getDimensionPixelSize(Dimens.fieldBottomMargin)

    /**
     * Styles a picker wheel: its selection dividers take [dividerColor] (callers pass -1710619,
     * a light grey). The platform has no setter for it, so the divider drawable is replaced; where
     * that fails the default divider stays.
     */
    @JvmStatic
    fun applyPickerStyle(picker: android.widget.NumberPicker, dividerColor: Int) {
        try {
            val divider = android.widget.NumberPicker::class.java.getDeclaredField("mSelectionDivider")
            divider.isAccessible = true
            divider.set(picker, android.graphics.drawable.ColorDrawable(dividerColor))
            picker.invalidate()
        } catch (e: ReflectiveOperationException) {
            app.ui.TdLog.warn(this, "picker divider not styled: ${e.message}")
        }
    }
}
