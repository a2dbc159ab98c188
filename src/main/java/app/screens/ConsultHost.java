package app.screens;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import app.api.ApiManager;
import app.navigation.FormController;
import app.resources.ColorRes;
import app.resources.Dimens;

/**
 * A consult chat screen: its messages arrive through ChatPollingService (which holds the host and
 * posts each result to it), chips may ask it for a placeholder bubble, and its MessageComposerView
 * allows speech input only for this kind of host (see MicButtonView).
 */
public abstract class ConsultHost extends FormController {

    /** A one-line divider along the top of MessageComposerView; its colour can be set later. */
    public static View createSeparator(Context context) {
        View separator = new View(context);
        separator.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(Dimens.separatorHeight), Gravity.TOP));
        separator.setBackgroundColor(ContextCompat.getColor(context, ColorRes.DIVIDER));
        return separator;
    }

    /** A poll answered; on the main thread. */
    public abstract void onPollResponse(ApiManager response);

    /** Polling stopped: the device stayed offline past the service's limit. */
    public abstract void onNoConnectionTimeout();

    /** Polling stopped: no useful answer came within the service's limit. */
    public abstract void onNoResponseTimeout();

    /** Shows a waiting bubble before a chip's action is sent (TDActionNavShowPlaceholderBubble). */
    public abstract void showPlaceholderBubble();

    /** Scrolls the chat to its newest message. */
    public abstract void scrollToLatest();

    /** The composer started listening for speech. */
    public abstract void onSpeechInputStarted();
}
