/*
 * Assembles API requests for a screen from state held by a ViewControllerDataProvider, reading
 * each property through the provider on every access. getOrCreateRequest lazily creates the
 * provider's stored request, then returns the result of copy() on it, attached to the view
 * controller. addRequestParams fills a request's params from response data, session, selected
 * data, build flags and device status. Later steps overwrite earlier keys of the same name.
 */
package viewcontroller

import android.Manifest
import android.content.pm.PackageManager
import app.api.ApiManager
import app.api.ApiRequest
import app.navigation.FormController
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.MainActivity as MainActivity2
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.SdkCore as GardafenSdk
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.utils.JsonLists
import org.json.JSONException
import org.json.JSONObject

//////////////////////////////////////////////////////////////////////////////
// Purpose: Builds request instances for a view controller
//////////////////////////////////////////////////////////////////////////////
class RequestBuilder(private val dataProvider: ViewControllerDataProvider) {

    /**
     * appContext and activity both resolve to MainActivity through an import alias, but they come
     * from separate provider properties.
     */
    private val appContext: MainActivity2 get() = dataProvider.appContext

    private val viewController: FormController get() = dataProvider.viewController

    private val activity: MainActivity get() = dataProvider.activity

    private val screenData: Screen get() = dataProvider.screenData

    private val selectedData: HashMap<String, Any> get() = dataProvider.selectedData

    private val request: ApiRequest? get() = dataProvider.request

    private val response: ApiManager? get() = dataProvider.response

    private fun setRequest(request: ApiRequest?) {
        // Writes through to the provider, so the stored request is the one any other code reading
        // the provider sees.
        dataProvider.request =  request
    }

    ///////////////////////////////////////////////////////////////////////////////
    /// Purpose: Adds request params that apply to all requests
    ///////////////////////////////////////////////////////////////////////////////
    fun addRequestParams(request: ApiRequest) {
        // don't do anything if we should omit params
        if (screenData.params.contains("TDScreenOptionDontSendParams")) {
            // Returning here skips every later step, including addViewController, so the screen's
            // request gets no response data, member id, device status or biometrics.
            return
        }
        // response
        if (response?.responseData != null) {
            // A failure converting or merging the response data is swallowed, and the remaining
            // params are still added.
            try {
                val params = JsonLists.toMap(response?.responseData)
                // Response entries go in first, so any later assignment with the same key
                // overwrites them.
                request.params.putAll(params)
            } catch (e: Exception) {
            }
        }
        // update request VC
        request.addViewController(viewController)
        // member id
        if (GardafenSdk.currentSession != null && !FieldUtils.isGuestSession(activity)) {
            // Only non-guest sessions get this param; the !! depends on currentSession still being
            // non-null right after the check.
            request.params["logged_in_member_id"] = GardafenSdk.currentSession!!.memberID
        }
        // add any selected data that was set during initialization
        if (selectedData.size > 0 && selectedData["url_request_data"] is HashMap<*, *>
                && selectedData.containsKey("url_request_data")) {
            // A HashMap under url_request_data has its entries spread as top-level params; for
            // example, {"url_request_data": {"a": 1}} yields the param a = 1.
            val requestData = selectedData["url_request_data"] as HashMap<*, *>
            for (key in requestData.keys) {
                if (key is String) {
                    // Non-String keys are skipped, and values, including nulls, are copied as they
                    // are.
                    request.params[key.toString()] = requestData[key]
                }
            }
        } else if (selectedData.containsKey("url_request_data") && selectedData["url_request_data"] is JSONObject) {
            val urlRequestDataObj = selectedData["url_request_data"] as JSONObject
            if (urlRequestDataObj.keys().hasNext()) {
                val itr = urlRequestDataObj.keys()
                while (itr.hasNext()) {
                    val key = itr.next()
                    try {
                        // A key whose value cannot be read is skipped without ending the loop.
                        request.params[key] = urlRequestDataObj.get(key)
                    } catch (e: JSONException) {
                    }

                }
            }
        } else {
            if (selectedData.size > 0) {
                // Reached when url_request_data is missing or is neither a HashMap nor a
                // JSONObject; the whole map is then sent nested under one key.
                request.params["selectedData"] = selectedData
            }
        }
        // Kinsa app availability
        val kinsaIsInstalled = FieldUtils.isAppAvailable(appContext, appContext.resources.getString(R.string.kinsa_package_name))
        // The package check runs on every call, and the param is only ever added as true, never as
        // false.
        if (screenData.params.contains("TDScreenOptionKinsaAvailability") && kinsaIsInstalled) {
            request.params["is_kinsa_app_available"] = true
        }
        // Demo mode
        if (!activity.resources.getBoolean(R.bool.disable_demo_mode) && GardafenSdk.getBooleanPref("demo_mode_enabled", false)) {
            val DEMO_MODE_ENABLED = "1"
            // Both conditions are needed: the build resource must not disable demo mode, and the
            // stored preference (false by default) must be on. The value is sent as the string
            // "1".
            request.params["demo_mode_enabled"] = DEMO_MODE_ENABLED
        }
        // app entry params
        if (screenData.params.contains("TDScreenOptionIncludeAppEntryParams")) {
            // Bluetooth status
            request.params["service_status_bluetooth"] = FieldUtils.getBluetoothStatus()
            // Location service status
            val serviceStatus = FieldUtils.getLocationServiceStatus(appContext)
            request.params["service_status_location"] = serviceStatus
            // Location permission status.
            val permissionStatus = FieldUtils.getPermissionStatus(appContext, Manifest.permission.ACCESS_FINE_LOCATION)
            request.params["permission_status_location"] = permissionStatus
            // can request location permission?
            val permissionResult = activity.checkSelfPermission(
                    Manifest.permission.ACCESS_FINE_LOCATION)
            if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                // Added only while fine location is not granted, so its absence means the
                // permission is already held.
                request.params["can_ask_for_location_permission"] = true
            }
        }
        // biometric types
        request.params["supported_biometrics"] = activity.biometricManager.getTypeName()
    }

    /**
     * Every call yields a fresh copy() of the same stored request, so params put on a returned
     * request are set on that copy rather than directly on the stored one.
     */
    fun getOrCreateRequest(): ApiRequest {
        // Create the stored request if there is none yet
        if (request == null) {
            // Only the first call creates a request; later calls reuse whatever the provider
            // holds.
            setRequest(ApiRequest())
        }
        // Work on a copy of the stored request
        val req = request?.copy() ?: ApiRequest()
        // Attach the request to the view controller
        viewController.attachRequest(req)

        // Tracking for ConsultationMembers to catch if their ID is ever missing
        if (screenData.name == "ConsultationMembers") {
            // A missing member_id and an empty string both trigger the error report.
            var trackingMemberID = req.params["member_id"]?.toString()
            if (trackingMemberID.isNullOrEmpty()) {
                // Reports the problem without throwing, so the request is still returned.
                GardafenSdk.sdkHelper.onError(Exception("ConsultationMembers, member_id empty"))
            }
        }

        return req
    }
}
