/*
 * Lists three checks: the Bluetooth service, the location service and the fine-location
 * permission. Each check reports its outcome to a ResultCallback3, passing its own constant. The
 * location-service check runs through FieldUtils, and LocationSettingsCallback forwards its
 * success or failure to the same handler.
 */
package com.gardafen.members.sdk.utils

import android.Manifest
import android.app.Activity
import com.google.android.gms.location.LocationSettingsResponse
import app.ui.ResultCallback3

enum class PermissionRequest(val key: String) {
    SERVICE_BLUETOOTH("service_bluetooth") {
        override fun perform(requestHandler: ResultCallback3, activity: Activity) {
            // An enabled adapter reports onComplete, otherwise onSuccess is sent, so handlers must
            // treat these two callbacks as distinct outcomes.
            if (FieldUtils.isBluetoothEnabled()) {
                requestHandler.onComplete(this)
            } else {
                requestHandler.onSuccess(this)
            }
        }
    },
    SERVICE_LOCATION("service_location") {
        override fun perform(requestHandler: ResultCallback3, activity: Activity) {
            FieldUtils.checkLocationSettings(activity, LocationSettingsCallback(requestHandler, this))
        }
    },
    PERMISSION_LOCATION("permission_location") {
        override fun perform(requestHandler: ResultCallback3, activity: Activity) {
            if (FieldUtils.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                requestHandler.onComplete(this)
            } else {
                // A missing permission is reported through onCancel; nothing here asks the user
                // for it.
                requestHandler.onCancel(this)
            }
        }
    };

    /**
     * The base body does nothing, so a new constant that does not override it never calls its
     * handler.
     */
    open fun perform(requestHandler: ResultCallback3, activity: Activity) {}

    /**
     * Carries the originating constant along, so the handler can tell which check has finished.
     */
    internal class LocationSettingsCallback(
        private val requestHandler: ResultCallback3,
        private val permissionRequest: PermissionRequest
    ) : FieldUtils.LocationSettingsCallback {

        override fun onSuccess(locationSettingsResponse: LocationSettingsResponse) {
            requestHandler.onComplete(permissionRequest)
        }

        override fun onFailure(e: Exception) {
            requestHandler.onFailure(permissionRequest, e)
        }

    }

}
