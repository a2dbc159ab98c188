package biometric

import com.gardafen.members.sdk.SdkCore

enum class BiometricType {
    FINGERPRINT,
    FACE,
    IRIS,

    /**
     * No supported biometric hardware is present.
     */
    NONE,

    /**
     * The device exposes more than one biometric modality (e.g. fingerprint and face).
     */
    MULTIPLE;

    /**
     * Localized user-facing label for this biometric type.
     * Multi-modality devices present themselves as "Biometric Auth".
     */
    val label: String
        get() = SdkCore.sdkHelper.getLocalizedString(
            when (this) {
                FINGERPRINT -> "Fingerprint"
                // Iris reuses the face label; the two values stay distinct for detection.
                FACE, IRIS -> "Face"
                // Both cases use the generic label because no single modality can be named.
                NONE, MULTIPLE -> "Biometric Auth"
            }
        )
}
