package app.navigation;

import java.util.HashMap;

/**
 * Makes the controller for a screen from the osController name the server gives the screen.
 * The screen classes are looked up by name, so a screen class that is not in the build leaves
 * its screens to a plain FormController, as does an unknown or empty osController.
 */
public final class ScreenFactory {

    /** osController to controller class. The names are the classes' simple names. */
    private static final HashMap<String, String> CONTROLLERS = new HashMap<>();

    static {
        String[] screens = {
                "BiometricsViewController", "BlockingViewController", "ConfirmCategoriesScreen", "ConsultHost",
                "ConsultSearchViewController", "FilesListScreen", "ImageUploadScreen",
                "LastCompletedDateScreen", "PaymentFormViewController", "PharmacyListScreen",
                "PharmacyMapListScreen", "PharmacySelectedScreen", "PhotoListViewController",
                "PhotoUploadScreen", "ProviderListViewController", "PushAlertScreen",
                "ScheduleFormViewController", "ScreenDetailsScreen", "ServiceRequestScreen",
                "TemplatedListScreen", "TouchIdViewController", "TreatmentFormFragment",
                "VideoVisitScreen",
        };
        for (String name : screens) {
            CONTROLLERS.put(name, "app.screens." + name);
        }

        CONTROLLERS.put("BillingFormScreen", "app.navigation.BillingFormScreen");
        CONTROLLERS.put("MessageRoomScreen", "app.screens.MessageRoomScreen");
        CONTROLLERS.put("MessagesScreen", "app.screens.MessagesScreen");
        CONTROLLERS.put("LiveAgentChatScreen", "app.chat.liveagent.LiveAgentChatScreen");
        CONTROLLERS.put("AuthPromptScreen", "authprompt.AuthPromptScreen");
    }

    public FormController create(String osController) {
        String className = osController != null ? CONTROLLERS.get(osController) : null;
        if (className != null) {
            try {
                Class<?> type = Class.forName(className);
                if (FormController.class.isAssignableFrom(type)) {
                    return (FormController) type.getDeclaredConstructor().newInstance();
                }
            } catch (ReflectiveOperationException e) {
                // Not in this build: shown as a plain form below.
            }
        }

        return new FormController();
    }
}
