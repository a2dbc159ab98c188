package authprompt;

import app.navigation.FormController;
import biometric.BiometricService;

/**
 * The biometric sign-in prompt that AuthOverlayController lays over the app. A passed
 * authentication continues with the screen's own action (FormController.finishScreen); a failed or
 * cancelled one leaves the prompt up for another try.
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
}
