package viewcontroller

import app.api.ApiRequest
import app.forms.addLocationParams
import app.navigation.FormController
import app.navigation.ScreenNavigator
import app.ui.TdLog
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.utils.LocationPermissions

//////////////////////////////////////////////////////////////////////////////
// Purpose: Handles the activities of a view controller object
//////////////////////////////////////////////////////////////////////////////
class ActionHandler(private val dataProvider: ViewControllerDataProvider) {

    private val viewController: FormController get() = dataProvider.viewController

    private val activity: MainActivity get() = dataProvider.activity

    private val navigator: ScreenNavigator get() = dataProvider.navigator

    private val request: ApiRequest? get() = dataProvider.request

    private fun performAction(action: Action, viewController: FormController?, completion: Runnable?) {
        // Only actions whose postNavigation contains TDActionNavPushViewController do anything
        // here. When a controller is pushed, completion is not run.
        if (!action.postNavigation.isNullOrEmpty() && action.postNavigation.contains("TDActionNavPushViewController")) {
            if (viewController != null) {
                // push on the parent navigator when the modal screen was closed first
                if (action.preNavigation.contains("TDActionNavCloseModalScreen") && navigator.parentNavigator != null) {
                    // parentNavigator is read again after the null check, and the !! relies on it
                    // not changing in between.
                    navigator.parentNavigator!!.pushScreen(viewController, true)
                } else {
                    navigator.pushScreen(viewController, true)
                }

            } else {
                // invoke completion?
                completion?.run()
            }
        }
    }

    /// wrapper that fires when a controller is dismissed
    private fun performActionAfterDismiss(action: Action, vc: FormController?, compl: Runnable?) {
        // invoke the action
        performAction(action, vc, compl)
    }

    /// request location and pass to intended completion
    private fun requestGeolocation(completion: Runnable?) {
        // Failure and success both run the completion, so the flow continues with or without a
        // location. The second callback is ignored.
        activity.locationPermissions.requestLocationUpdate(viewController,
                Runnable { onGeolocationFailed(completion) },
                Runnable { noOp() },
                Runnable { onGeolocationReceived(completion) })
    }

    /// failed to get location. let's just proceed.
    private fun onGeolocationFailed(completion: Runnable?) {
        TdLog.infoChunked(this, "Failed to get geolocation")
        completion?.run()
    }

    /// get location then complete
    private fun onGeolocationReceived(completion: Runnable?) {
        val location = activity.locationPermissions.location
        // Got it! Add the geolocation
        if (location != null) {
            TdLog.infoChunked(this, "Successfully retrieved geolocation")
            // request may be null here. addLocationParams is called on it directly, so it accepts
            // a nullable receiver.
            request.addLocationParams(location)
        }
        // invoke completion
        completion?.run()
    }

    /// handles an action with a completion
    fun handleAction(action: Action, vc: FormController?, runAfter: Runnable?): Boolean {
        // check pre navigation to see what we do there
        if (!action.preNavigation.isNullOrEmpty()) {
            // The modal close is checked first. If preNavigation holds both markers, only the
            // modal is closed and no location is fetched. Returning true means this method took
            // the action over. Returning false means nothing was done and runAfter was not run.
            when {
                // close the parent modal screen before handling the action
                action.preNavigation.contains("TDActionNavCloseModalScreen") && navigator.parentNavigator != null -> {
                    // The action runs only once hiding the modal screen has finished.
                    navigator.parentNavigator!!.hideModalScreen(true, Runnable {
                        performActionAfterDismiss(action, vc, runAfter)
                    })

                    // we're done, return true
                    return true
                }
                // fetch the location first when location permissions are already granted
                action.preNavigation.contains("TDActionNavGetGeolocation") && LocationPermissions.hasLocationPermission(activity) -> {
                    TdLog.infoChunked(this, "Fetching geolocation")
                    // Without granted location permissions the branch is skipped, so no permission
                    // is requested and false is returned.
                    requestGeolocation(runAfter)
                    return true
                }
            }
        }
        // done
        return false
    }

    private fun noOp() {}
}
