package app.screens;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.utils.ChatPollingService;
import com.gardafen.members.sdk.utils.JsonLists;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

import analytics.ScreenEvent;
import analytics.UpdateSource;
import app.api.ApiError;
import app.api.ApiManager;
import app.resources.ColorRes;
import app.resources.Dimens;

/**
 * A consult chat screen (osController ConsultHost): its messages arrive through ChatPollingService,
 * which it starts with its screen_data (the poll action, the intervals, the notification text)
 * while it is the top screen and which posts each result to it; chips may ask it for a placeholder
 * bubble, and its MessageComposerView allows speech input only for this kind of host (see
 * MicButtonView). A message goes to the screen's action with the action's data and its text as body.
 */
public class ConsultHost extends ClosableChatScreen {

    /** The waiting bubble a chip asked for, until the next messages come. */
    private FormField placeholder;

    /** A one-line divider along the top of MessageComposerView; its colour can be set later. */
    public static View createSeparator(Context context) {
        View separator = new View(context);
        separator.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(Dimens.separatorHeight), Gravity.TOP));
        separator.setBackgroundColor(ContextCompat.getColor(context, ColorRes.DIVIDER));
        return separator;
    }

    @Override
    protected void setupComposer() {
        super.setupComposer();
        composerView.setOnMicEnabledListener(this::refreshInput);
    }

    @Override
    public void prepareMessageRequest(String body) {
        super.prepareMessageRequest(body);
        try {
            if (screen.action != null && screen.action.data != null) {
                navRequest.params.putAll(JsonLists.toMap(screen.action.data));
            }
        } catch (JSONException e) {
            // sent without the action's data
        }
        navRequest.params.put("body", body);
    }

    /** The chat on top polls: the service gets this host and the screen's data. */
    @Override
    public void onScreenEntered(ScreenEvent event, HashMap<UpdateSource, Object> data) {
        super.onScreenEntered(event, data);
        Object config = screen.data.get("screen_data");
        ChatPollingService.host = this;
        Intent intent = new Intent(mainActivity, ChatPollingService.class);
        intent.putExtra(ChatPollingService.chatPollingExtra, config instanceof JSONObject ? config.toString() : null);
        ContextCompat.startForegroundService(mainActivity, intent);
    }

    /** Polling ends once the chat is left: the service stops when it finds no host. */
    @Override
    public void onScreenExited() {
        if (ChatPollingService.host == this) {
            ChatPollingService.host = null;
        }
        super.onScreenExited();
    }

    /** A poll answered; on the main thread. Its fields are the new messages, added at the end. */
    public void onPollResponse(ApiManager response) {
        if (response.fields.isEmpty()) {
            return;
        }
        if (placeholder != null) {
            removeField(placeholder.name);
            placeholder = null;
        }
        for (FormField field : response.fields) {
            addField(field, null);
        }
        scrollToLatest();
    }

    /** Polling stopped: the device stayed offline past the service's limit. */
    public void onNoConnectionTimeout() {
        onActionError(new ApiError(0, SdkCore.sdkHelper.getLocalizedString("The Internet connection appears to be offline. Please make sure this device is connected to the internet and try again.")));
    }

    /** Polling stopped: no useful answer came within the service's limit. */
    public void onNoResponseTimeout() {
        onActionError(new ApiError(0, SdkCore.sdkHelper.getLocalizedString("No answer came. Please try again later.")));
    }

    /** Shows a waiting bubble before a chip's action is sent (TDActionNavShowPlaceholderBubble). */
    public void showPlaceholderBubble() {
        if (placeholder == null) {
            placeholder = new FormField();
            placeholder.name = "placeholderBubble";
            placeholder.type = "messageRoomBubble";
            placeholder.text = "...";
            addField(placeholder, null);
        }
    }

    /** Scrolls the chat to its newest message. */
    public void scrollToLatest() {
        scrollToBottom();
    }

    /** The composer started listening for speech: an earlier error line goes. */
    public void onSpeechInputStarted() {
        errorModel.removeAllViews();
    }
}
