/*
 * Runs the settings screen where the user turns biometric login on or off. bindScreen first
 * rewrites the switch field and adds an explanatory text field, then lets the base class build
 * views, then syncs the switch and attaches its listener. Turning the switch on starts biometric
 * setup, and turning it off clears the setting on the user config. The setup result comes back
 * through onBiometricSetupResult into handleCheckedChange. onScreenShown re-syncs the field text
 * and switch each time the screen appears.
 */
package app.screens

import android.view.View
import app.navigation.FormController
import core.AnalyticsHook as PublicAnalyticsHook
import biometric.BiometricType
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.SdkCore as GardafenSdk
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.data.User
import com.gardafen.members.sdk.views.SwitchCellView

class TouchIdViewController : FormController() {
    private var touchIdField: FormField? = null
    private var unavailableField: FormField? = null

    /**
     * Builds a text field explaining why the switch is disabled; it is added to screen.fields,
     * so it must run before super.bindScreen creates the views.
     */
    private fun buildUnavailableField() {
        val unavailableField =
            FormField()

        unavailableField.type = "text"

        val biometricName: String = mainActivity.biometricManager.biometricType.label
        val unavailableText: String
        // A NONE biometric type gets the "enable it on your device first" text with the label used
        // twice; any other type gets the "currently unavailable" text.
        if (mainActivity.biometricManager.biometricType === BiometricType.NONE) {
            unavailableText = GardafenSdk.sdkHelper.getLocalizedString(
                "To use %s for the app, you must first have %s enabled on your device.",
                biometricName,
                biometricName
            )
        } else {
            unavailableText = GardafenSdk.sdkHelper.getLocalizedString(
                "%s is currently unavailable on this device. Please try again another time.",
                biometricName
            )
        }
        unavailableField.title = unavailableText

        this.unavailableField = unavailableField
        screen.fields.add(unavailableField)
    }

    private fun onTouchIdToggled(enabled: Boolean) {
        // When biometrics are unavailable the toggle is ignored, and the switch keeps whatever
        // state the user gave it.
        if (!MainActivity.biometricsAvailable) {
            return
        }

        if (enabled) {
            startBiometricSetup()
        } else {
            val biometricUser: User? = GardafenSdk.analytics.getConfig()
            if (biometricUser != null) {
                biometricUser.setBiometricsEnabled(false)
            }
        }
    }

    private fun refreshTouchIdSwitch() {
        val switchCell = if (touchIdField != null) {
            touchIdField!!.view as? SwitchCellView
        } else {
            null
        }

        if (switchCell == null) {
            return
        }

        // With hardware present the switch is enabled and shows the stored setting, and the
        // explanation is hidden; without it the switch is disabled and the explanation shown.
        if (mainActivity.biometricManager.isHardwareAvailable()) {
            val listener = switchCell.getCheckedChangeListener()
            // The listener is detached while setting the checked state so this programmatic change
            // does not reach onTouchIdToggled, which would start setup or clear the setting.
            switchCell.setOnCheckedChangeListener(null)
            switchCell.setChecked(isTouchIdEnabled())
            switchCell.setOnCheckedChangeListener(listener)
            switchCell.setEnabled(true)

            if (unavailableField != null) {
                unavailableField!!.view?.visibility = View.GONE
            }
        } else { // touch id is not available on this device
            switchCell.setEnabled(false)

            if (unavailableField != null) {
                unavailableField!!.view?.visibility = View.VISIBLE
            }
        }
    }

    //update FormField UI text to match new switch cell setting
    private fun updateTouchIdField() {
        if (touchIdField != null) {
            // "Y" or "N" goes into the field text and into the first option's name and value, so
            // the field matches the stored setting before views are built from it.
            val newValue = if (isTouchIdEnabled()) "Y" else "N"
            touchIdField!!.title = GardafenSdk.sdkHelper.getLocalizedString(
                "Use %s",
                mainActivity.biometricManager.biometricType.label
            )
            touchIdField!!.text = newValue

            if (touchIdField!!.options.size > 0) {
                val option = touchIdField!!.options[0]
                option.name = newValue
                option.value = newValue
            }
        }
    }

    /**
     * False when there is no analytics hook, no config user, or the user has biometrics turned
     * off.
     */
    private fun isTouchIdEnabled(): Boolean {
        val analytics: PublicAnalyticsHook? = GardafenSdk.analytics

        return if (analytics != null) {
            val biometricUser: User? = analytics.getConfig()
            biometricUser != null && biometricUser.hasBiometricsEnabled()
        } else {
            false
        }
    }

    /**
     * On success the setting is stored on the user config. On failure the switch is resynced from
     * the stored setting and the result is passed on to the base class.
     */
    fun handleCheckedChange(isChecked: Boolean, requestCode: Int) {
        if (isChecked) {
            val biometricUser: User? = GardafenSdk.analytics.getConfig()
            if (biometricUser != null) {
                biometricUser.setBiometricsEnabled(true)
            }
        } else {
            refreshTouchIdSwitch()
            super.onBiometricSetupResult(isChecked, requestCode)
        }
    }

    override fun bindScreen(screen: Screen) {
        // screen must be set before buildUnavailableField adds to it, and the fields must be
        // updated before super.bindScreen builds the views from them.
        this.screen = screen
        touchIdField = FormField.getFieldByName(screen.fields, "touchIDSwitch")
        updateTouchIdField()
        buildUnavailableField()

        super.bindScreen(screen)

        refreshTouchIdSwitch()

        // The cast accepts only a SwitchCellView or a missing view; another view type under this
        // name throws ClassCastException.
        val touchID = fieldViews["touchIDSwitch"] as SwitchCellView?
        if (touchID != null) {
            touchID.setOnCheckedChangeListener { _, isChecked ->
                onTouchIdToggled(
                    isChecked
                )
            }
        }
    }

    override fun handleBack() {
        navigator.popScreen(true, false, null)
    }

    override fun onScreenShown() {
        super.onScreenShown()

        updateTouchIdField()

        // The title is reapplied from the screen each time it is shown.
        titleView?.setText(screen.title)

        refreshTouchIdSwitch()
    }

    override fun onBiometricSetupResult(isChecked: Boolean, requestCode: Int?) {
        // Callers must pass a non-null requestCode; null throws a NullPointerException here.
        handleCheckedChange(isChecked, requestCode!!)
    }
}
