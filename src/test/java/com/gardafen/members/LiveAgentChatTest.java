/*
 * Robolectric tests that drive the live agent chat through an AppDriver against a local test
 * server, checking both what the screen shows and which requests reach the server. Each test
 * starts its own app in try-with-resources so the driver is closed when the test ends, and opens
 * the chat through openLiveChat. The tests play the agent's side by posting to the server's
 * chat/agent path. Because sends and socket deliveries are asynchronous, each test polls with
 * waitUntil for a request or a new message view before asserting.
 */
package com.gardafen.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.views.MessageComposerView;
import com.gardafen.members.sdk.views.chat.ChatActionButtonView;
import com.gardafen.members.sdk.views.chat.ChatActionsView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.stream.Collectors;

import app.chat.liveagent.LiveAgentChatScreen;

/** The live agent chat: its status, the dialog before sending, fulfillment, the live socket and the session's end. */
@RunWith(RobolectricTestRunner.class)
public class LiveAgentChatTest {

    /**
     * Reuses ChatTest.openChat with the names liveAgent and chat_live. The cast holds only if that
     * screen is built as a LiveAgentChatScreen; any other screen fails the test with a
     * ClassCastException.
     */
    static LiveAgentChatScreen openLiveChat(AppDriver app) throws InterruptedException {
        return (LiveAgentChatScreen) ChatTest.openChat(app, "liveAgent", "chat_live");
    }

    @Test
    public void messageToTheActiveAgentGoesOutOnceTheDialogIsConfirmed() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            MessageComposerView composer = openLiveChat(app).composerView;
            // The composer starts enabled, the state the session-end test later sees switched off.
            assertTrue(composer.isEnabled());
            AppDriver.find(composer, EditText.class).setText("Is it covered by my plan?");
            AppDriver.tap(composer.getMessagingSendButton());
            // Tapping send shows a confirmation dialog instead of sending; getLatestDialog returns
            // the most recently shown dialog.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // Until the dialog is confirmed, nothing has reached chat/messages, so the send waits
            // on the member's answer.
            assertEquals(null, app.server.last("chat/messages"));
            AppDriver.tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
            // The send happens off the tap, so the test polls until the server records the request
            // rather than reading it at once.
            AppDriver.waitUntil("the message at the server", () -> app.server.last("chat/messages") != null);
            JSONObject sent = new JSONObject(app.server.last("chat/messages").text());
            assertEquals("Is it covered by my plan?", sent.getString("body"));
            // The body pairs the typed text with room id 8, the same room the agent's posts in the
            // other tests name.
            assertEquals(8, sent.getInt("message_room_id"));
        }
    }

    @Test
    public void agentMessageArrivesOverTheLiveSocket() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            LiveAgentChatScreen chat = openLiveChat(app);
            // The server's JSON answer carries the new message_id, and the screen keys that
            // message's view as "m" followed by the id.
            int id = new JSONObject(app.post("chat/agent", "{\"message_room_id\":8,\"text\":\"I sent it to Main Street Pharmacy.\"}")).getInt("message_id");
            // The message comes over the live socket, not in reply to a request of the screen's,
            // so the test waits until fieldViews holds the new key.
            AppDriver.waitUntil("the agent's message", () -> chat.fieldViews.containsKey("m" + id));
            assertEquals("I sent it to Main Street Pharmacy.", ChatTest.text(app.field("m" + id)));
            AppDriver.reveal(app.field("m" + id));
            ChatTest.showsInitials(app.field("m" + id), "RP");
            // Receiving the message also makes the app call chat/messages/latest. That request's
            // encrypt_message field is itself a JSON string, parsed a second time, and its
            // message_id must match the id the agent's post returned.
            JSONObject refresh = new JSONObject(app.server.last("chat/messages/latest").text());
            assertEquals(id, new JSONObject(refresh.getString("encrypt_message")).getInt("message_id"));
        }
    }

    @Test
    public void fulfillmentIsLoggedBeforeItsActionRuns() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            openLiveChat(app);
            ChatActionsView message = (ChatActionsView) app.field("m201");
            // The first action button's label colour must differ from the bubble's fill so the
            // label stays readable on it.
            assertNotEquals(ChatTest.fill(message), message.getActionButtonsList().get(0).getTextView().getCurrentTextColor());
            AppDriver.tap(message.getActionButtonsList().get(0));
            AppDriver.waitUntil("the fulfillment's action", () -> app.server.last("chat/actions") != null);
            // Request paths in the order the server received them; indexOf finds each path's first
            // occurrence, so the check compares the first recommendations call with the first
            // action call.
            List<String> paths = app.server.requests().stream().map(request -> request.path).collect(Collectors.toList());
            assertTrue(paths.indexOf("chat/recommendations") < paths.indexOf("chat/actions"));
            assertEquals("pharmacy", new JSONObject(app.server.last("chat/recommendations").text()).getString("fulfillment"));
        }
    }

    @Test
    public void bubbleActionsOpenTheSiteTheDialerAndTheLeafletsWebPage() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            openLiveChat(app);
            ChatActionsView message = (ChatActionsView) app.field("m202");
            List<ChatActionButtonView> buttons = message.getActionButtonsList();
            // no palette named: text and buttons read against the bubble's fill
            int fill = ChatTest.fill(message);
            assertNotEquals(fill, AppDriver.findText(message, "Questions about the dose? Read the leaflet or call us.").getCurrentTextColor());
            assertNotEquals(fill, buttons.get(0).getTextView().getCurrentTextColor());
            // getNextStartedActivity removes the intent it returns, so the next call sees only the
            // activity started by the following tap.
            AppDriver.tap(buttons.get(1));
            Intent site = shadowOf(app.activity).getNextStartedActivity();
            // Action and data are joined into one string so a failure shows both at once.
            assertEquals(Intent.ACTION_VIEW + " https://example.org/dosing", site.getAction() + " " + site.getDataString());
            AppDriver.tap(buttons.get(2));
            Intent dial = shadowOf(app.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL + " tel:5550199", dial.getAction() + " " + dial.getDataString());
            // The first button starts no outside activity; it opens a modal on the root navigator
            // holding a WebView.
            AppDriver.tap(buttons.get(0));
            assertTrue(app.activity.rootNavigator.hasModal());
            WebView page = app.activity.rootNavigator.getRootView().findViewById(R.id.web_view);
            assertEquals(app.server.url() + "/chat/dosing.html", shadowOf(page).getLastLoadedUrl());
        }
    }

    @Test
    public void agentEndingTheChatDisablesTheComposerAndLeavingClosesTheSession() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            LiveAgentChatScreen chat = openLiveChat(app);
            // The message's field_data marks the session closed, sets the live agent status to
            // not_requested and includes an empty closeDialog.
            int id = new JSONObject(app.post("chat/agent", "{\"message_room_id\":8,\"text\":\"Take care!\",\"field_data\":"
                    + "{\"chatSessionIsClosed\":true,\"liveAgentStatus\":\"not_requested\",\"closeDialog\":{}}}")).getInt("message_id");
            AppDriver.waitUntil("the agent's last message", () -> chat.fieldViews.containsKey("m" + id));
            MessageComposerView composer = chat.composerView;
            // Once that message is shown the composer is disabled and its hint changes to Chat
            // completed.
            assertFalse(composer.isEnabled());
            assertEquals("Chat completed", AppDriver.find(composer, EditText.class).getHint().toString());

            // Leaving the chat with back makes the app close the session on the server, naming the
            // same room 8.
            app.activity.onBackPressed();
            AppDriver.waitUntil("the session's close", () -> app.server.last("chat/sessions/close") != null);
            assertEquals(8, new JSONObject(app.server.last("chat/sessions/close").text()).getInt("message_room_id"));
        }
    }
}
