package app.screens

import app.navigation.FormController
import com.gardafen.members.sdk.SdkCore as MembersSdk

/**
 * A [FormController] for presenting a biometrics enablement prompt.
 */
class BiometricsViewController : FormController() {

    private fun enableBiometrics() {
        MembersSdk.currentSession?.setBiometricsEnabled(true)
        finishScreen()
    }

    /**
     * Enables biometrics when [isBiometricEnabled] is set, otherwise passes the result on.
     *
     * @param isBiometricEnabled whether the user chose to enable biometrics
     * @param code the response code of the prompt
     */
    fun handleBiometricsResult(isBiometricEnabled: Boolean, code: Int) {
        // Enabling skips the base handler. The screen still finishes if userSettings() returns
        // null, but then no setting is stored.
        if (isBiometricEnabled) {
            enableBiometrics()
        } else {
            super.onBiometricsResult(isBiometricEnabled, code)
        }
    }

    /**
     * Routes through handleBiometricsResult so both entry points behave the same.
     */
    override fun onBiometricsResult(isBiometricEnabled: Boolean, code: Int) {
        handleBiometricsResult(isBiometricEnabled, code)
    }

    companion object {
        @JvmField
        var viewControllerName = "BiometricsViewController"
    }
}
