package app.screens;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.FieldUtils;
import com.gardafen.members.sdk.views.MessageComposerView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

import app.api.ApiError;
import app.api.ApiManager;
import app.api.ApiRequest;
import app.navigation.FormController;
import app.navigation.ScreenNavigator;
import analytics.ScreenEvent;
import analytics.UpdateSource;
import colors.ColorProvider;
import colors.ColorSet;
import colors.ThemedColorManager;
import palette.Palette;
import palettes.PalettesKt;
import theme.ColorRole;

/**
 * A chat that the server may close. ScreenNavigator opens no modal for a closed chat and shows a
 * toast instead.
 *
 * The base of the chat screens (MessageRoomScreen, LiveAgentChatScreen): a list of messages in the
 * page, a composer at its foot that sends what is typed, the request a message goes out with, and
 * the colours of the page, the nav bar and the footer, each made from the screen's palette.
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

    /** The text box at the foot of the chat; what is submitted there is sent as a message. */
    public MessageComposerView composerView;

    /** Above the composer: the line telling that the last request failed. */
    public LinearLayout errorModel;

    /** Colours of the page, the nav bar and the footer (made when the screen loads). */
    public ColorProvider screenColors;
    public ColorProvider navigationColors;
    public ColorProvider footerColors;

    /** The field type of the message bubbles this chat shows. */
    private String messageBubbleType;

    /** Where sendRequest sends the request's params. */
    private String requestUrl;

    private Integer savedSoftInputMode;

    // ---------------------------------------------------------------- loading

    /** Makes the colours before the views are built; sets up the composer after. */
    @Override
    public void onScreenLoaded(Screen screen) {
        if (navRequest == null) {
            navRequest = new ApiRequest();
        }

        Object paletteId = FieldUtils.getValue(screen, "paletteId");
        Palette palette = PalettesKt.getPaletteFor(paletteId instanceof String ? (String) paletteId : "");
        screenColors = createScreenColors(palette);
        navigationColors = createNavigationColors(palette);
        footerColors = createFooterColors(palette);
        super.onScreenLoaded(screen);
        setupComposer();
    }

    protected ColorProvider createScreenColors(Palette palette) {
        return new ThemedColorManager(ColorSet.FACTORY.fromDataObject(mainActivity, null, palette), mainActivity);
    }

    protected ColorProvider createNavigationColors(Palette palette) {
        return new ThemedColorManager(ColorSet.FACTORY.fromDataObject(mainActivity, null, palette), mainActivity);
    }

    protected ColorProvider createFooterColors(Palette palette) {
        return new ThemedColorManager(ColorSet.FACTORY.fromDataObject(mainActivity, null, palette), mainActivity);
    }

    /**
     * Puts the error line and the composer at the foot of the chat (bindScreen empties the footer
     * on every load). A submitted text goes through sendWithCheck to sendMessage.
     */
    protected void setupComposer() {
        ViewGroup footer = footerLayer != null ? footerLayer : contentLayout;
        if (errorModel == null) {
            errorModel = new LinearLayout(mainActivity);
            errorModel.setOrientation(LinearLayout.VERTICAL);
        }

        if (composerView == null) {
            composerView = new MessageComposerView(mainActivity, null, this);
            composerView.setOnSubmitListener(text -> sendWithCheck(() -> sendMessage(text)));
        }

        if (errorModel.getParent() == null) {
            footer.addView(errorModel);
        }

        if (composerView.getParent() == null) {
            footer.addView(composerView);
        }
    }

    public String getMessageBubbleType() {
        return messageBubbleType;
    }

    public void setMessageBubbleType(String type) {
        messageBubbleType = type;
    }

    // ---------------------------------------------------------------- sending

    /** Runs the send once nothing holds it back; a plain chat holds nothing back. */
    public void sendWithCheck(Runnable onSuccess) {
        if (onSuccess != null) {
            onSuccess.run();
        }
    }

    /** Sends a typed message: the request is prepared with it as the body, then sent. */
    public void sendMessage(String text) {
        errorModel.removeAllViews();
        prepareMessageRequest(text);
        sendRequest();
        onMessageSent(text);
    }

    /** Points the request at the screen's own action, the one a message is posted to, with the body. */
    public void prepareMessageRequest(String body) {
        if (navRequest == null) {
            navRequest = new ApiRequest();
        }

        if (screen.action != null) {
            setRequestUrl(screen.action.value);
        }
        navRequest.params.put("body", body);
    }

    /** The message is on its way; the chat scrolls to it. */
    public void onMessageSent(String message) {
        scrollToBottom();
    }

    public void setRequestUrl(String url) {
        requestUrl = url;
    }

    /**
     * Posts the request's params to the request URL off the main thread. The answer comes back on
     * the main thread, to onRequestCompleted, or to onActionError when it failed; then onChatReady.
     */
    public void sendRequest() {
        final String url = requestUrl;
        if (url == null || navRequest == null) {
            return;
        }

        postInBackground(url, new HashMap<>(navRequest.params), result -> {
            // A finished request ends any loading shown for it.
            mainActivity.hideLoading();
            if (Boolean.TRUE.equals(result.first) && result.second instanceof JSONObject) {
                onRequestCompleted(new ApiManager(mainActivity, (JSONObject) result.second));
                onChatReady(null);
            } else {
                ApiError error = errorOf(result);
                onActionError(error);
                onChatReady(error);
            }
        });
    }

    /** A request of this chat failed: its message shows above the composer. */
    public void onActionError(ApiError error) {
        errorModel.removeAllViews();
        TextView line = new TextView(mainActivity);
        line.setText(error != null && error.message != null ? error.message : SdkCore.sdkHelper.getLocalizedString("Error"));
        line.setTextColor(footerColors.getColor(ColorRole.TEXT));
        errorModel.addView(line);
    }

    /** The chat answered the last request (error is null) or gave up on it; the input is usable again. */
    public void onChatReady(ApiError error) {
        refreshInput();
    }

    /** Lets the composer take input again. */
    public void refreshInput() {
        composerView.setEnabled(true);
    }

    /** Empties the composer and lets it take input again. */
    public void resetInput() {
        composerView.setText("");
        composerView.setEnabled(true);
    }

    public void scrollToBottom() {
        View page = getPageView();
        if (page != null) {
            page.post(() -> getPageView().fullScroll(View.FOCUS_DOWN));
        }
    }

    // ---------------------------------------------------------------- leaving

    /** Whether the chat resizes its window for the keyboard while it shows. */
    public boolean adjustsForKeyboard() {
        return false;
    }

    @Override
    public void onScreenEntered(ScreenEvent event, HashMap<UpdateSource, Object> data) {
        super.onScreenEntered(event, data);
        if (adjustsForKeyboard() && savedSoftInputMode == null) {
            savedSoftInputMode = mainActivity.getWindow().getAttributes().softInputMode;
            mainActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override
    public void onScreenExited() {
        if (savedSoftInputMode != null) {
            mainActivity.getWindow().setSoftInputMode(savedSoftInputMode);
            savedSoftInputMode = null;
        }

        super.onScreenExited();
    }

    /** Another screen covers the chat. */
    public void onHidden() {
    }

    /** The chat stops being the active screen (covered, or the app paused). */
    public void onDeactivated() {
    }

    @Override
    public void onPauseScreen() {
        super.onPauseScreen();
        onHidden();
    }

    @Override
    public void onHostPause() {
        onDeactivated();
        super.onHostPause();
    }

    /** Back was asked for; returns whether the chat took care of it. */
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void handleBack() {
        if (!onBackPressed()) {
            super.handleBack();
        }
    }

    /** Leaves the chat (a modal chat is dismissed, else popped), then runs onClosed. */
    public void close(Runnable onClosed) {
        ScreenNavigator host = getModalHost();
        if (host != null) {
            dismissModal(host);
        } else {
            navigator.popScreen(true, false, null);
        }

        if (onClosed != null) {
            onClosed.run();
        }
    }

    /**
     * A network action of the chat (a fetch, an older page, a suggestion's message, the close of a
     * session): its data joins the request's params and goes to its URL through sendRequest, so the
     * answer comes to onRequestCompleted. Other actions run as on any screen.
     */
    @Override
    public void onAction(Action action, FormField field) {
        if (action == null || action.type == null || !action.isNetworkAction()) {
            super.onAction(action, field);
            return;
        }

        if (navRequest == null) {
            navRequest = new ApiRequest();
        }
        if (action.data != null) {
            for (Iterator<String> keys = action.data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                navRequest.params.put(key, action.data.opt(key));
            }
        }
        setRequestUrl(action.value);
        sendRequest();
    }
}
