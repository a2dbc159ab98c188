/*
 * Drives a blocking startup screen that mirrors the SDK's startup status until the app is ready.
 * bindScreen picks up the status text, retry button and spinner from the screen's fields and
 * registers a status listener whose callbacks are posted to the activity's main handler. READY
 * finishes startup, NO_CONNECTION shows the offline message and starts listening for connectivity
 * changes, ERROR offers a retry, and IN_PROGRESS shows the spinner. A retry tap or a returning
 * connection shows the initializing state and restarts initialization one second later, with
 * retryPending marking that a restart is already queued.
 */
package app.screens

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import analytics.ScreenEvent
import analytics.UpdateSource
import app.api.ApiClient
import app.navigation.FormController
import app.resources.BoolResources
import app.ui.ChangeListener
import app.ui.TdLog
import app.ui.ViewBindings.bindCenter
import app.ui.ViewBindings.bindLeading
import app.ui.ViewBindings.bindTrailing
import com.gardafen.members.sdk.SdkCore as GardafenSdk
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.utils.BackgroundDownloader.StartupStatus
import com.gardafen.members.sdk.views.CtaView
import com.gardafen.members.sdk.views.SpinnerFieldView
import com.gardafen.members.sdk.views.TDTextView
import java.util.Locale

class BlockingViewController : FormController() {

    private var spinner: SpinnerFieldView? = null
    private var retryButton: CtaView? = null
    private var statusMessage: TextView? = null
    private var debugText: TDTextView? = null
    /**
     * True from the moment a delayed restart is posted until it runs, so connectivity broadcasts
     * arriving within that one-second window do not queue extra restarts.
     */
    private var retryPending: Boolean = false

    /**
     * Registered only by showOfflineState and unregistered in finishStartup; it reacts only when
     * the network is available, and it schedules a restart only if none is pending.
     */
    private val connectivityReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val networkAvailable: Boolean = FieldUtils.isNetworkAvailable(context)
            TdLog.infoChunked(this, "connectivity change event, isNetworkAvailable $networkAvailable")
            if (networkAvailable) {
                if (!retryPending) {
                    showInitializingState()
                }
            }
        }
    }

    private fun hideRetryButton() {
        retryButton?.visibility = View.INVISIBLE
    }

    private fun hideSpinner() {
        spinner?.visibility = View.INVISIBLE
    }

    /**
     * Shows the spinner and waiting message, then posts initialization to run 1000 ms later. Every
     * path that restarts initialization comes through here.
     */
    private fun showInitializingState() {
        showSpinner()
        hideRetryButton()
        showInitializingMessage()
        retryPending = true
        mainActivity.getMainHandler().postDelayed( {
            // The flag is cleared before restarting, so a connectivity change after this point can
            // schedule a new attempt.
            retryPending = false
            mainActivity.restartInitialization()
        }, 1000)
    }

    private fun showInitializingMessage() {
        statusMessage?.text = GardafenSdk.sdkHelper.getLocalizedString("Please wait while the application is initializing...")
    }

    private fun showStartupError() {
        hideSpinner()
        showRetryButton()
        statusMessage?.text = GardafenSdk.sdkHelper.getLocalizedString("There has been an error initializing application. Please make sure this device is connected to the internet and try again.")
    }

    private fun showInProgressState() {
        showInitializingMessage()
        hideRetryButton()
        showSpinner()
    }

    private fun showOfflineState() {
        hideSpinner()
        showRetryButton()
        statusMessage?.text = GardafenSdk.sdkHelper.getLocalizedString("The Internet connection appears to be offline. Please make sure this device is connected to the internet and try again.")
        // Listens for the connectivity-change broadcast so the screen can retry on its own once
        // the device reconnects.
        mainActivity.registerReceiver(connectivityReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
    }

    private fun finishStartup() {
        // The receiver is registered only if the offline state was shown, and Android throws when
        // unregistering a receiver that is not registered, so the failure is swallowed.
        try {
            mainActivity.unregisterReceiver(connectivityReceiver)
        } catch (ex: Exception) {
            // already unregistered
        }

        // Lowercasing with Locale.ENGLISH keeps the stored value independent of the device's own
        // case rules, e.g. "en_US" becomes "en_us".
        val currentLocale = mainActivity.resources.configuration.locale.toString().lowercase(Locale.ENGLISH)
        // The init status, locale and timestamp are all stored before the activity is told
        // initialization finished.
        GardafenSdk.setBooleanPref("pref_app_init_status", true)
        GardafenSdk.isFirstLaunch = false // the flag follows pref_app_init_status, stored just above
        GardafenSdk.setStringPref("pref_app_init_locale", currentLocale)
        GardafenSdk.setLongPref("pref_app_init_timestamp", System.currentTimeMillis())

        mainActivity.onAppInitialized()
    }

    private fun showRetryButton() {
        retryButton?.let {
            it.visibility = View.VISIBLE
            it.setText(GardafenSdk.sdkHelper.getLocalizedString("Try Again"))
        }
    }

    private fun showSpinner() {
        spinner?.visibility = View.VISIBLE
    }

    /**
     * debugText is only assigned in bindScreen on first launch, so this shows ApiClient.baseUrl
     * only in that case.
     */
    override fun onScreenEntered(activityType: ScreenEvent, map: HashMap<UpdateSource, Any>?) {
        super.onScreenEntered(activityType, map)

        // show the server that we are using
        if (GardafenSdk.isFirstLaunch) {
            debugText?.let {
                it.text = ApiClient.baseUrl
            }
        }
    }

    override fun bindScreen(screen: Screen) {
        super.bindScreen(screen)

        // The message is set as soon as the view is found, so the screen starts in the
        // initializing state.
        val statusMessageField = FormField.getFieldByName(screen.fields, "statusMessage")
        if (statusMessageField != null) {
            val textView = statusMessageField.view
            if (textView is TextView) {
                statusMessage = textView
                showInitializingMessage()
            }
        }

        val retryButtonField = FormField.getFieldByName(screen.fields, "retryButton")
        if (retryButtonField != null) {
            val button = retryButtonField.view
            // The button starts hidden until an offline or error status shows it; the action
            // listener below is attached to the field even if its view is not a CtaView.
            if (button is CtaView) {
                button.visibility = View.INVISIBLE
                retryButton = button
            }
            retryButtonField.setOnActionListener {
                showInitializingState()
            }
        }

        val spinnerField = FormField.getFieldByName(screen.fields, "spinner")
        if (spinnerField != null) {
            val spinnerView = spinnerField.view
            // Any other view type leaves spinner null, so the show and hide calls do nothing.
            spinner = if (spinnerView is SpinnerFieldView) spinnerView else null
        }

        // Each handled status is posted through the main handler, so the view changes and receiver
        // registration run there instead of in the listener's caller; statuses not listed are
        // ignored.
        GardafenSdk.uiHelper.setStatusListener(object : ChangeListener {
            override fun accept(status: StartupStatus) {
                TdLog.infoChunked(
                    this,
                    "status changed: $status"
                )
                when (status) {
                    StartupStatus.APP_STARTUP_STATUS_READY -> {
                        mainActivity.getMainHandler().post {
                            finishStartup()
                        }
                    }

                    StartupStatus.APP_STARTUP_STATUS_NO_CONNECTION -> {
                        mainActivity.getMainHandler().post {
                            showOfflineState()
                        }
                    }

                    StartupStatus.APP_STARTUP_STATUS_ERROR -> {
                        mainActivity.getMainHandler().post {
                            showStartupError()
                        }
                    }

                    StartupStatus.APP_STARTUP_STATUS_IN_PROGRESS -> {
                        mainActivity.getMainHandler().post {
                            showInProgressState()
                        }
                    }

                    else -> {}
                }
            }
        })

        val logo = fieldViews["gardafenLogo"]
        // logo touches are handed on unless the boolean resource turns this off
        if (logo != null && !mainActivity.resources.getBoolean(BoolResources.logoGestureDisabled)) {
            logo.setOnTouchListener { _: View?, event: MotionEvent ->
                handleLogoTouch(
                    event
                )
                // Returning true reports every touch on the logo as handled.
                true
            }
        }

        if (GardafenSdk.isFirstLaunch) {

            bindTrailing(this, 0)
            bindCenter(this, 1)
            bindLeading(this, 2)


            // Only set on first launch; stays null when child 0 is not a TDTextView.
            debugText = (contentLayout.getChildAt(0) as? TDTextView)

        }
    }

    companion object {
        /**
         * JvmField exposes TAG to Java as a plain static field.
         */
        @JvmField
        var TAG = "BlockingViewController"
    }
}
