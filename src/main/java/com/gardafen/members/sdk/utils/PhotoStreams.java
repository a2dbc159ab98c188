package com.gardafen.members.sdk.utils;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.PhotoData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Reading a picked photo or file, and the callbacks of a finished photo upload.
 */
public final class PhotoStreams {

    /** Told the server's reply when the photo modal's upload has finished. */
    public interface Listener {
        void onPhotoUploaded(JSONObject response);
    }

    /** A screen that opened the photo modal, told the server's reply to the upload as action data. */
    public interface PhotoCallback {
        void onPhotoActionCompleted(JSONObject actionData);
    }

    private PhotoStreams() {
    }

    /** The photo's bytes: its file when there is one, else its content uri through the ContentResolver. */
    public static InputStream openInputStream(Context context, PhotoData photo) throws IOException {
        if (photo.pathTo != null && new File(photo.pathTo).exists()) {
            return new FileInputStream(photo.pathTo);
        }
        if (photo.uri != null) {
            InputStream in = context.getContentResolver().openInputStream(photo.uri);
            if (in != null) {
                return in;
            }
        }
        throw new IOException("No content for " + photo.pathTo + " / " + photo.uri);
    }

    /**
     * A tap in a two-option radio dialog: the tapped option is checked and the other cleared, the
     * tapped option's action runs, then the dialog's dismiss action. A tap on neither option only
     * dismisses.
     */
    public static void handleRadioOptionClick(RadioButton optionOneButton, Runnable optionOneAction,
                                              RadioButton optionTwoButton, Runnable optionTwoAction,
                                              Runnable onDismissAction, MainActivity activity, View view) {
        Runnable action = null;
        if (view == optionOneButton) {
            action = optionOneAction;
        } else if (view == optionTwoButton) {
            action = optionTwoAction;
        }
        optionOneButton.setChecked(view == optionOneButton);
        optionTwoButton.setChecked(view == optionTwoButton);
        if (action != null) {
            action.run();
        }
        if (onDismissAction != null) {
            onDismissAction.run();
        }
    }
}
