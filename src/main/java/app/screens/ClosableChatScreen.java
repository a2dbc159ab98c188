package app.screens;

import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.FieldUtils;

import app.navigation.FormController;

/**
 * A chat that the server may close. ScreenNavigator opens no modal for a closed chat and shows a
 * toast instead.
 */
public class ClosableChatScreen extends FormController {

    public static final ChatStatus chatStatus = new ChatStatus();

    /** Reads whether a chat screen's session is still open. */
    public static final class ChatStatus {

        /** Open unless the screen's data says chatSessionIsClosed (the flag live chats send). */
        public boolean isOpen(Screen screen) {
            return !Boolean.TRUE.equals(FieldUtils.getValue(screen, "chatSessionIsClosed"));
        }
    }
}
