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
import app.forms.applyLinks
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
     * Markup in a sub label (the markdown of setTextWithMarkdown: **bold**, *italic*, [text](url))
     * is applied to builder, which holds text or its translation: the markers are taken out and
     * their spans put in. Text without markup leaves builder as it is.
     */
    @JvmStatic
    fun applyMarkup(builder: android.text.SpannableStringBuilder, text: String?) {
        if (text == null || MARKUP.none { it.containsMatchIn(text) }) return
        applyMarkdown(builder)
    }

    /**
     * Markdown as fields with TDFieldOptionMarkdown carry it, shown as styled text: **bold** (or
     * __bold__), *italic* (or _italic_) and [text](url) links. The text is put in textView when
     * one is given (links then open on tap); the styled text is returned.
     */
    @JvmStatic
    fun setTextWithMarkdown(context: Context?, textView: android.widget.TextView?, markdown: String?): CharSequence {
        val text = android.text.SpannableStringBuilder(markdown.orEmpty())
        applyMarkdown(text)
        if (textView != null) {
            textView.text = text
            if (text.getSpans(0, text.length, android.text.style.URLSpan::class.java).isNotEmpty()) {
                textView.movementMethod = android.text.method.LinkMovementMethod.getInstance()
            }
        }
        return text
    }

    /** [text](url), then **bold** / __bold__, then *italic* / _italic_ (not inside a word). */
    private val MARKUP = listOf(
        Regex("\\[([^\\]]+)\\]\\(([^)\\s]+)\\)"),
        Regex("\\*\\*(.+?)\\*\\*|__(.+?)__"),
        Regex("(?<![\\w*])\\*(?!\\s)(.+?)(?<!\\s)\\*(?![\\w*])|(?<!\\w)_(?!\\s)(.+?)(?<!\\s)_(?!\\w)")
    )

    private fun applyMarkdown(builder: android.text.SpannableStringBuilder) {
        MARKUP.forEachIndexed { kind, regex ->
            var match = regex.find(builder)
            while (match != null) {
                val inner = match.groups[1] ?: match.groups[2]!!
                val start = match.range.first
                val span: Any = when (kind) {
                    0 -> android.text.style.URLSpan(match.groupValues[2])
                    1 -> android.text.style.StyleSpan(android.graphics.Typeface.BOLD)
                    else -> android.text.style.StyleSpan(android.graphics.Typeface.ITALIC)
                }
                // The closing marker goes first so the opening one's place stays right; spans
                // already inside (a link in bold text) are kept.
                builder.delete(inner.range.last + 1, match.range.last + 1)
                builder.delete(start, inner.range.first)
                val end = start + inner.value.length
                builder.setSpan(span, start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                match = regex.find(builder, end)
            }
        }
    }

    /**
     * Puts the field's links into the text textView shows, in color: a link opens its url through
     * callbacks, a "http://bold" link makes its text bold, action links are left to the action
     * movement method (see TextView.applyLinks). Returns the text with its link spans.
     */
    @JvmStatic
    fun setLinks(
        field: FormField,
        textView: android.widget.TextView,
        color: Int,
        callbacks: app.screens.ScreenCallbacks,
        activity: Activity?
    ): CharSequence {
        val links = field.links ?: return textView.text
        textView.applyLinks(links, color, callbacks)
        return textView.text
    }

    /**
     * Styles a date picker wheel: its selection dividers take dividerColor. NumberPicker has no
     * setter for the divider's colour, so its divider drawable is tinted.
     */
    @JvmStatic
    fun applyPickerStyle(picker: android.widget.NumberPicker, dividerColor: Int) {
        try {
            val divider = android.widget.NumberPicker::class.java.getDeclaredField("mSelectionDivider")
            divider.isAccessible = true
            (divider.get(picker) as? android.graphics.drawable.Drawable)?.mutate()?.setTint(dividerColor)
        } catch (e: ReflectiveOperationException) {
            // a platform without that field keeps its own divider colour
        }
        picker.invalidate()
    }

    /**
     * Back on the form after the modal that added a treatment: its option dialog is closed and
     * the keyboard hidden.
     */
    @JvmStatic
    fun reset(activity: com.gardafen.members.sdk.MainActivity?) {
        activity?.dismissDialog()
        hideKeyboard(activity)
    }

    /**
     * The date picker's shown choice ("Today, 7:00 PM", "Tomorrow, 14:20 ", the day and AM/PM
     * words may be translated) as the value the server takes: the ISO date-time of that day and
     * time in the zone zoneId (the device's zone when blank). "As soon as possible" and text that
     * names no day and time are returned as they are.
     */
    @JvmStatic
    fun formatTimeZoneText(text: String?, zoneId: String?, is24Hours: Boolean): String {
        val shown = text.orEmpty()
        val match = Regex("^(.+?),\\s*(\\d{1,2}):(\\d{2})\\s*(.*)$").find(shown.trim()) ?: return shown
        val (day, hourText, minuteText, amPm) = match.destructured
        val helper = SdkCore.sdkHelper
        fun isWord(value: String, word: String) =
            value.equals(word, true) || value.equals(helper?.getLocalizedString(word), true)
        val days = when {
            isWord(day, "Today") -> 0
            isWord(day, "Tomorrow") -> 1
            else -> return shown
        }
        var hour = hourText.toInt() % (if (is24Hours) 24 else 12)
        if (!is24Hours && isWord(amPm.trim(), "PM")) hour += 12
        val dateTime = DateTime.now(toDateTimeZone(zoneId)).plusDays(days)
            .withTime(hour, minuteText.toInt(), 0, 0)
        return ISODateTimeFormat.dateTimeNoMillis().print(dateTime)
    }

    /**
     * An ISO date-time shown in full in the zone zoneId (the device's zone when blank or
     * unknown): "Tuesday, March 5, 2024, 7:00 PM EST", or "19:00" for the time on a 24-hour
     * clock. Text that is not a date is returned as it is.
     */
    @JvmStatic
    fun formatFullDate(zoneId: String?, text: String?, is24Hours: Boolean): String? {
        val date = parseDateTime(text) ?: return text
        val pattern = if (is24Hours) "EEEE, MMMM d, yyyy, HH:mm z" else "EEEE, MMMM d, yyyy, h:mm a z"
        return DateTimeFormat.forPattern(pattern).withZone(toDateTimeZone(zoneId)).print(date)
    }

    /** A visit's scheduled time as the calendar event's details give it: the full date, 12-hour clock. */
    @JvmStatic
    fun formatVisitTime(zoneId: String?, text: String?): String? = formatFullDate(zoneId, text, false)
}

/** `field[key]`: the field's value for key, as FieldUtils.getValue reads it. */
operator fun FormField.get(key: String): Any? = FieldUtils.getValue(this, key)
