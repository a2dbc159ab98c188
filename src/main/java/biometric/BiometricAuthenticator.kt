/*
 * Wraps the AndroidX BiometricPrompt for one MainActivity. authenticate stores the caller's
 * callback and shows the prompt, and the prompt's callback reports back through it with (true, 0)
 * on success or (false, errorCode) on error. Hardware readiness is asked of BiometricManager on
 * every call using weak biometrics, while the modality is detected once, lazily, from package
 * manager features. isAvailable also needs the current session to have biometrics turned on. When
 * hardware is not ready, authenticate shows an alert instead and never calls the callback.
 */
package biometric

import android.content.pm.PackageManager
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.SdkCore as SdkSession
import com.gardafen.members.sdk.data.FormField
import java.util.concurrent.Executor

class BiometricAuthenticator(private val activity: MainActivity) : BiometricService {

    /**
     * The main-thread executor makes the prompt's callbacks run on the UI thread; it must be
     * declared above biometricPrompt, whose initializer reads it.
     */
    private val executor: Executor = ContextCompat.getMainExecutor(activity)
    /**
     * Replaced on each authenticate call, so results always go to the most recent caller.
     */
    private var callback: BiometricService.AuthCallback? = null

    /**
     * Detected on first read and cached for this instance's lifetime.
     */
    private val typeLazy: Lazy<BiometricType> = lazy { detectType() }
    /**
     * Built once at construction and reused by every authenticate and cancel call.
     */
    private val biometricPrompt: BiometricPrompt = createBiometricPrompt()

    private fun createBiometricPrompt(): BiometricPrompt {
        return BiometricPrompt(activity, executor, object : BiometricPrompt.AuthenticationCallback() {

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                callback?.onResult(false, errorCode)
            }

            // A biometric that is read but not recognised does not notify the caller; the prompt
            // stays open for another try or an error.
            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                callback?.onResult(true, 0)
            }
        })
    }

    /**
     * Determine which biometric modality (if any) the device supports.
     *
     * Face and iris feature names are only defined on API 29+; below that we only probe
     * fingerprint. If more than one modality is present we report [BiometricType.MULTIPLE]
     * so the UI can surface a generic "Biometric Auth" label instead of a single modality name.
     */
    private fun detectType(): BiometricType {
        val found = mutableListOf<BiometricType>()
        // A null package manager leaves the list empty, giving NONE.
        activity.packageManager?.let { pm ->
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                if (pm.hasSystemFeature(PackageManager.FEATURE_FACE)) found.add(BiometricType.FACE)
                if (pm.hasSystemFeature(PackageManager.FEATURE_IRIS)) found.add(BiometricType.IRIS)
            }
            if (pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
                found.add(BiometricType.FINGERPRINT)
            }
        }
        // For example, face and fingerprint on API 29+ gives two entries and so MULTIPLE,
        // fingerprint alone gives FINGERPRINT, and nothing gives NONE.
        return when (found.size) {
            0 -> BiometricType.NONE
            1 -> found.single()
            else -> BiometricType.MULTIPLE
        }
    }

    private val detectedType: BiometricType
        get() = typeLazy.value

    /**
     * False when there is no current session.
     */
    private val isBiometricEnabledForUser: Boolean
        get() = SdkSession.currentSession?.hasBiometricsEnabled() ?: false

    /**
     * Each text falls back to its English key when localisation returns null. AndroidX requires a
     * negative button unless device credentials are allowed, and BIOMETRIC_WEAK matches the check
     * in isHardwareAvailable.
     */
    private fun buildPromptInfo(): BiometricPrompt.PromptInfo {
        return BiometricPrompt.PromptInfo.Builder()
            .setTitle(SdkSession.sdkHelper.getLocalizedString("Verify It's You") ?: "Verify It's You")
            .setNegativeButtonText(SdkSession.sdkHelper.getLocalizedString("Cancel") ?: "Cancel")
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
            .build()
    }

    private fun showUnavailableDialog() {
        activity.showAlert(
            SdkSession.sdkHelper.getLocalizedString("Uh oh!"), null,
            SdkSession.sdkHelper.getLocalizedString("%s is currently unavailable on this device. Please try again another time.", biometricType.label),
            null, listOf(FormField().apply {
                title = SdkSession.sdkHelper.getLocalizedString("Ok")
                // Dismissing the alert clears the activity's busy state, since no callback result
                // will do so.
                setOnActionListener { activity.setBusy(false) }
            }), false, null
        )
    }

    override val biometricType: BiometricType
        get() = detectedType

    override fun isAvailable(): Boolean {
        return isHardwareAvailable() && isBiometricEnabledForUser
    }

    override fun authenticate(callback: BiometricService.AuthCallback) {
        // Only hardware is checked here, not the user's setting, so the prompt can appear even
        // when isAvailable is false.
        if (isHardwareAvailable()) {
            this.callback = callback
            biometricPrompt.authenticate(buildPromptInfo())
        } else {
            showUnavailableDialog()
        }
    }

    override fun cancel() {
        biometricPrompt.cancelAuthentication()
    }

    override fun getTypeName(): String {
        val type = biometricType
        // Returns the enum name, not the localised label. For example, MULTIPLE on a device whose
        // check fails gives "NONE".
        return if (type != BiometricType.NONE && isHardwareAvailable()) type.toString() else BiometricType.NONE.toString()
    }

    override fun isHardwareAvailable(): Boolean {
        val biometricManager = BiometricManager.from(activity)
        // Checked on each call, so enrolment changes show up. Any status other than success, such
        // as no hardware or nothing enrolled, gives false.
        return biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS
    }
}
