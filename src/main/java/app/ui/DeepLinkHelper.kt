/*
 * Keeps pending deep-link parameters as a JSON string in an SDK string preference and decides, on
 * each handleDeepLink call, whether to act on them now. The caller stores them first with
 * saveDeepLinkParams. A later handleDeepLink reads them back and, if the gate passes, clears them
 * and asks the DeepLinkController to navigate. Params that fail the gate stay stored, so a later
 * call from another screen or state can still deliver them.
 */
package app.ui

import com.gardafen.members.sdk.SdkCore as MembersSdk
import org.json.JSONObject

object DeepLinkHelper {

    private const val PREF_DEEPLINK_PARAMS = "pref_deep_link_params"

    interface DeepLinkController {
        val launchScreenName: String
        fun isPendingLaunch(): Boolean
        fun isLoggedIn(): Boolean
        fun navigateTo(actionType: String, deepLinkParams: JSONObject, isLanding: Boolean)
    }

    @JvmStatic
    fun handleDeepLink(controller: DeepLinkController, currentScreenName: String?) {
        val deeplinkParams = MembersSdk.getStringPref(PREF_DEEPLINK_PARAMS, null) ?: return
        val deeplinkJSONObject = JSONObject(deeplinkParams)

        val mobileUrl = deeplinkJSONObject.optString("mobile_url")

        val shouldHandleDeepLink: Boolean

        // Supported URLs wait for the right moment. With a screen name, they wait for the launch
        // screen with no launch pending. Without one, they need an SDK session, a controller that
        // is not logged in and no pending launch.
        if (isSupportedUrl(mobileUrl)) {
            shouldHandleDeepLink = if (currentScreenName != null) {
                // A non-blank launch screen name in the params takes precedence over the controller's
                val launchScreenName = deeplinkJSONObject.optString("mobile_launch_screen_name")
                    .takeIf { it.isNotBlank() }
                currentScreenName == (launchScreenName ?: controller.launchScreenName) && !controller.isPendingLaunch()
            } else MembersSdk.currentSession != null && !controller.isLoggedIn() && !controller.isPendingLaunch()
        } else {
            // Links to the listed screens are handled right away
            shouldHandleDeepLink = true
        }

        // Cleared before navigating so the same link is not delivered a second time.
        if (shouldHandleDeepLink) {
            clearDeepLinkParams()
            val actionType = deeplinkJSONObject.optString("action_type")
            controller.navigateTo(actionType, deeplinkJSONObject, false)
        }
    }

    @JvmStatic
    fun saveDeepLinkParams(params: String?) {
        MembersSdk.setStringPref(PREF_DEEPLINK_PARAMS, params)
    }

    @JvmStatic
    fun clearDeepLinkParams() {
        saveDeepLinkParams(null)
    }

    private fun isSupportedUrl(mobileUrl: String): Boolean {
        val isSupportedAction =
            !mobileUrl.contains("screens/authentication/forgot_password_token")
            && !mobileUrl.contains("screens/welcomePage")
            && !mobileUrl.contains("screens/one_click_video")
            && !mobileUrl.contains("screens/retail_registration/type_selection")
            && !mobileUrl.contains("screens/refer_a_coworker")
            && !mobileUrl.contains("screens/accolade_oauth")

        return isSupportedAction
    }
}
