package biometric

interface BiometricService {

    interface AuthCallback {
        /**
         * errorCode is 0 on success; on failure it carries the prompt's error code.
         */
        fun onResult(success: Boolean, errorCode: Int)
    }

    val biometricType: BiometricType

    fun isAvailable(): Boolean
    /**
     * Results arrive through the callback because the prompt completes asynchronously.
     */
    fun authenticate(callback: AuthCallback)
    fun cancel()
    fun getTypeName(): String

    /** Whether the device can currently authenticate with a biometric. */
    fun isHardwareAvailable(): Boolean
}
