/*
 * Drives the chat composer through AppDriver in Robolectric, checking what it does and what the
 * test server receives. Each test starts the app in try-with-resources so the driver is always
 * closed, then opens a room through ChatTest's helpers. From there it works the composer's views.
 * It then waits for the server's last request on "chat/messages" and parses it as JSON. The
 * dictation tests play the Android permission and speech flows by hand with Robolectric shadows.
 * Those tests follow a fixed order: tap the mic, answer the permission request, then feed
 * recognizer results.
 */
package com.gardafen.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import android.view.View;
import android.widget.EditText;

import com.gardafen.members.sdk.views.MessageComposerView;
import com.gardafen.members.sdk.views.MicButtonView;
import com.gardafen.members.sdk.views.RoundedEditText;
import com.gardafen.members.sdk.views.chat.SendButton;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.List;

import app.screens.ConsultHost;
import app.screens.MessageRoomScreen;

/** The message room's composer: its send button, its input and its disabled state. */
@RunWith(RobolectricTestRunner.class)
public class ComposerTest {

    @Test
    public void sendButtonTakesTapsOnlyWithTextAndTheInputEmptiesOnSending() throws Exception {
        // Closing the driver in try-with-resources tears the app down even when an assertion
        // fails, so the next test starts fresh.
        try (AppDriver app = AppDriver.start()) {
            MessageComposerView composer = ChatTest.openRoom(app).composerView;
            View send = composer.getMessagingSendButton();
            assertTrue(send instanceof SendButton);
            EditText input = AppDriver.find(composer, EditText.class);
            assertTrue(input instanceof RoundedEditText);
            // Text of spaces only counts as empty, so send stays disabled until there is real
            // text.
            input.setText("   ");
            assertFalse(send.isEnabled());
            input.setText("Thank you!");
            assertTrue(send.isEnabled());
            AppDriver.tap(send);
            // The input is cleared as soon as the tap returns, before the request reaches the
            // server, so this check needs no wait.
            assertEquals("", input.getText().toString());
            assertFalse(send.isEnabled());
            // The message is posted off the UI thread, so this waits for it. last returns null
            // until a request on that path has arrived.
            AppDriver.waitUntil("the message at the server", () -> app.server.last("chat/messages") != null);
            assertEquals("Thank you!", new JSONObject(app.server.last("chat/messages").text()).getString("body"));
        }
    }

    @Test
    public void roomThatAllowsNoWritingShowsItsComposerDisabledUnderTheOverlay() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            MessageRoomScreen room = (MessageRoomScreen) ChatTest.openChat(app, "closedRoom", "chat_closed");
            MessageComposerView composer = room.composerView;
            assertFalse(composer.isEnabled());
            assertFalse(AppDriver.find(composer, EditText.class).isEnabled());
            // The overlay is the composer's last child. Being visible and clickable, it takes taps
            // meant for the disabled input below it.
            View overlay = composer.getChildAt(composer.getChildCount() - 1);
            assertEquals(View.VISIBLE, overlay.getVisibility());
            assertTrue(overlay.isClickable());
        }
    }

    /** The consult chat's composer: it alone shows the mic. */
    private static MessageComposerView openConsult(AppDriver app) throws InterruptedException {
        // The cast holds only if "chat_consult" opens a ConsultHost screen; any other screen
        // throws ClassCastException here.
        return ((ConsultHost) ChatTest.openChat(app, "consult", "chat_consult")).composerView;
    }

    private static Bundle heard(String text) {
        Bundle results = new Bundle();
        // A recognizer hands its results in a Bundle under RESULTS_RECOGNITION as a list of
        // strings. The helper builds a one-item list in that shape.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        return results;
    }

    private static String alertMessage() throws InterruptedException {
        // The isShowing check keeps an earlier, dismissed dialog from being taken for the new
        // alert.
        AppDriver.waitUntil("an alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void dictationShowsWhatIsHeardAndSendsTheFinalText() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            MessageComposerView composer = openConsult(app);
            MicButtonView mic = AppDriver.find(composer, MicButtonView.class);
            assertEquals(View.VISIBLE, mic.getVisibility());
            AppDriver.tap(mic);
            // Robolectric only records a permission request. The test grants the permission in the
            // shadow app and passes the result to the activity itself.
            ShadowActivity.PermissionsRequest asked = shadowOf(app.activity).getLastRequestedPermission();
            assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
            ShadowSpeechRecognizer speech = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
            assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getLastRecognizerIntent().getAction());
            // A partial result is shown in the composer as text while listening goes on.
            speech.triggerOnPartialResults(heard("I have a rash"));
            assertNotNull(AppDriver.findText(composer, "I have a rash"));
            // Only the final result is sent, so the body holds the longer final text and not the
            // partial one.
            speech.triggerOnResults(heard("I have a rash on my arm"));
            AppDriver.waitUntil("the dictated message at the server", () -> app.server.last("chat/messages") != null);
            JSONObject sent = new JSONObject(app.server.last("chat/messages").text());
            assertEquals("I have a rash on my arm", sent.getString("body"));
            assertEquals(12, sent.getInt("message_room_id"));
            assertTrue(composer.isEnabled());
        }
    }

    @Test
    public void micNeedsAConnectionAndTheRecordAudioPermission() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            MicButtonView mic = AppDriver.find(openConsult(app), MicButtonView.class);
            ConnectivityManager network = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo online = network.getActiveNetworkInfo();
            // The original network info is kept so it can be restored below. A null active network
            // makes the app see itself offline.
            shadowOf(network).setActiveNetworkInfo(null);
            AppDriver.tap(mic);
            // No permission request while offline: the connection is checked before the microphone
            // permission.
            assertNull(shadowOf(app.activity).getLastRequestedPermission());
            assertTrue(alertMessage().startsWith("The Internet connection appears to be offline."));
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            // Dismissing and resetting clears the offline alert, so the next alertMessage call
            // waits for a new alert and does not return this one.
            ShadowAlertDialog.reset();
            shadowOf(network).setActiveNetworkInfo(online);
            AppDriver.tap(mic);
            ShadowActivity.PermissionsRequest asked = shadowOf(app.activity).getLastRequestedPermission();
            // A denied result leads to an error alert, and no recognizer intent is ever started.
            app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
            assertEquals("Error: Microphone permission denied", alertMessage());
            assertNull(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent());
        }
    }
}
