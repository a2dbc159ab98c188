/*
 * Walks through the PermissionRequests named in the screen's "required" array one at a time,
 * acting as the ResultCallback3 for each. loadRequiredServices fills pendingRequests on load, and
 * the request-services button calls requestNextService, which performs the first entry. That
 * request reports back through onSuccess (Bluetooth enable prompt plus a state receiver), onCancel
 * (location permission) or onFailure (resolvable location settings). These store pendingRequest,
 * and the matching confirmation calls onComplete, which drops the entry and moves on until
 * finishScreen. Exiting the screen clears the requesting flag and unregisters any receiver.
 */
package app.screens

import analytics.ScreenEvent
import analytics.UpdateSource
import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageManager
import app.navigation.FormController
import app.ui.ResultCallback3
import app.ui.TdLog
import com.google.android.gms.common.api.ResolvableApiException
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.utils.PermissionRequest
import com.gardafen.members.sdk.utils.JsonLists
import org.json.JSONArray

/**
 * A [FormController] that requests the services listed in the screen's `required` data one after another.
 */
class ServiceRequestScreen : FormController(), ResultCallback3 {

    /** The next [PermissionRequest] to be performed. */
    private var pendingRequest: PermissionRequest? = null

    /** All requests that will be performed when the continue button is pressed. */
    private val pendingRequests = ArrayList<PermissionRequest>()

    /** Whether [bluetoothStateReceiver] is currently registered with the activity. */
    private var bluetoothReceiverRegistered = false

    override fun onScreenEntered(
        type: ScreenEvent, detail: HashMap<UpdateSource, Any>?
    ) {
        super.onScreenEntered(type, detail)
        // Stays set for as long as this screen's activity runs; onScreenExited clears it.
        mainActivity.setRequestingServices(true)
    }

    override fun onScreenExited() {
        super.onScreenExited()
        mainActivity.setRequestingServices(false)
        // Guarded because unregisterReceiver throws IllegalArgumentException for a receiver that
        // is not registered.
        if (bluetoothReceiverRegistered) {
            mainActivity.unregisterReceiver(bluetoothStateReceiver)
            bluetoothReceiverRegistered = false
        }
    }

    override fun onScreenLoaded(screen: Screen?) {
        super.onScreenLoaded(screen)

        loadRequiredServices()
        // If the button field is absent, nothing starts the sequence.
        FormField.getFieldByName(this.screen.fields, "requestServicesButton")
            ?.setOnActionListener { requestNextService() }
    }

    override fun onSuccess(request: PermissionRequest) {
        TdLog.infoChunked(this, "requesting service: bluetooth")
        // Stored so the receiver acts only while Bluetooth is the pending request.
        pendingRequest = request

        // Registered before the enable request so the state-change broadcast is caught. It is
        // unregistered once Bluetooth reports enabled or the screen is exited.
        if (!bluetoothReceiverRegistered) {
            mainActivity.registerReceiver(
                bluetoothStateReceiver,
                IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
            )
            bluetoothReceiverRegistered = true
        }
        val enableBluetoothIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        // No result listener is set for this request code; completion comes only from the
        // receiver.
        mainActivity.startActivityForResult(enableBluetoothIntent, 1)
    }

    /** Requests the location permission and continues once it has been granted. */
    @SuppressLint("NewApi")
    override fun onCancel(request: PermissionRequest) {
        TdLog.infoChunked(this, "requesting permission: location")
        pendingRequest = request

        mainActivity.setPermissionCallback { requestCode, _, grantResults ->
            if (requestCode == 12345 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                TdLog.infoChunked(this, "location permission granted")
                pendingRequest?.let { onComplete(it) }
            }
        }

        val locationPermissionRequest = Manifest.permission.ACCESS_FINE_LOCATION
        mainActivity.requestPermissions(arrayOf(locationPermissionRequest), 12345)
    }

    override fun onFailure(request: PermissionRequest, e: Exception) {
        // Exceptions of any other type are not acted on, and the request stays first in line.
        if (e is ResolvableApiException) {
            TdLog.infoChunked(this, "requesting service: location")
            pendingRequest = request

            try {
                mainActivity.setActivityResultListener { requestCode, resultCode, _ ->
                    if (requestCode == 357418 && resultCode == Activity.RESULT_OK && pendingRequest == PermissionRequest.SERVICE_LOCATION) {
                        TdLog.infoChunked(this, "location services enabled")
                        pendingRequest?.let { onComplete(it) }
                    }
                }

                e.startResolutionForResult(mainActivity, 357418)
            } catch (sendEx: IntentSender.SendIntentException) {
                // Ignore the error.
            }
        }
    }

    /**
     * E.g. with requests A and B pending, A completing removes A and performs B; B completing
     * empties the list and finishes the screen.
     */
    override fun onComplete(request: PermissionRequest) {
        pendingRequests.remove(request)
        pendingRequest = null
        requestNextService()
    }

    private fun requestNextService() {
        if (pendingRequests.isNotEmpty()) {
            // Uses first() without removing it, so an entry stays until its completion arrives.
            pendingRequests.first().perform(this, mainActivity)
        } else {
            finishScreen()
        }
    }

    /**
     * Loads the list of [PermissionRequest]s for services that are required to continue.
     */
    private fun loadRequiredServices() {
        val requiredRaw = FieldUtils.getValue(screen, "required")
        // Without a "required" array the list stays empty, and the button finishes the screen at
        // once.
        if (requiredRaw !is JSONArray) return

        TdLog.infoChunked(this, "required: $requiredRaw")

        // Non-string entries and unknown keys are skipped; a repeated key is added twice and so
        // performed twice, since remove drops one occurrence.
        JsonLists.toList<Any?>(requiredRaw).forEach { item ->
            if (item is String) {
                PermissionRequest.values()
                    .firstOrNull { it.key == item }
                    ?.let(pendingRequests::add)
            }
        }
    }

    /** Listener for [BluetoothAdapter] state changes which respond to enabled. */
    private val bluetoothStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // State changes arriving while another request is pending are ignored.
            if (action != null && action == BluetoothAdapter.ACTION_STATE_CHANGED&& pendingRequest == PermissionRequest.SERVICE_BLUETOOTH) {
                // Any state other than enabled keeps the receiver registered and waiting.
                if (FieldUtils.isBluetoothEnabled()) {
                    TdLog.infoChunked(this, "bluetooth service enabled")
                    // Clears its own registration flag before completing, so onScreenExited does
                    // not unregister it again.
                    mainActivity.unregisterReceiver(this)
                    bluetoothReceiverRegistered = false
                    pendingRequest?.let { onComplete(it) }
                }
            }
        }
    }
    companion object {
    }
}
