/*
 * Serves devices without biometrics: it reports nothing available, type NONE, and answers every
 * authenticate call at once with failure and error code zero.
 */
package biometric

open class NoBiometricAuthenticator : BiometricService {

    override fun isAvailable(): Boolean = false

    override val biometricType: BiometricType
        get() = BiometricType.NONE

    override fun authenticate(callback: BiometricService.AuthCallback) {
        callback.onResult(false, 0)
    }

    override fun cancel() {
        // No-op
    }

    override fun getTypeName(): String = BiometricType.NONE.toString()

    override fun isHardwareAvailable(): Boolean = false
}
