package authprompt;

import app.navigation.FormController;
import biometric.BiometricService;

/**
 * The biometric sign-in prompt that AuthOverlayController lays over the app. A passed
 * authentication fades the overlay out (AuthOverlayController.fadeOut); a failed or
 * cancelled one leaves the prompt up for another try, started when the app resumes.
 */
public class AuthPromptScreen extends FormController {

    public void startAuthentication() {
        mainActivity.biometricManager.authenticate(new BiometricService.AuthCallback() {
            @Override
            public void onResult(boolean success, int errorCode) {
                if (success) {
                    onBiometricsResult(true, errorCode);
                }
            }
        });
    }

    /** The app is back in front with the overlay up (AuthOverlayController.resumePrompt): the prompt starts again. */
    @Override
    public void onResumeScreen() {
        super.onResumeScreen();
        if (mainActivity.authOverlay.isOverlayVisible()) {
            startAuthentication();
        }
    }

    /** The user is verified: the overlay fades out and the held deep link or pending action runs. */
    @Override
    public void onBiometricsResult(boolean isBiometricEnabled, int code) {
        mainActivity.authOverlay.fadeOut();
    }
}
