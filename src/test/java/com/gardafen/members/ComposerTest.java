package com.gardafen.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.gardafen.members.sdk.views.MessageComposerView;
import com.gardafen.members.sdk.views.RoundedEditText;
import com.gardafen.members.sdk.views.chat.SendButton;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.screens.MessageRoomScreen;

/** The message room's composer: its send button, its input and its disabled state. */
@RunWith(RobolectricTestRunner.class)
public class ComposerTest {

    @Test
    public void sendButtonTakesTapsOnlyWithTextAndTheInputEmptiesOnSending() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            MessageComposerView composer = ChatTest.openRoom(app).composerView;
            View send = composer.getMessagingSendButton();
            assertTrue(send instanceof SendButton);
            EditText input = AppDriver.find(composer, EditText.class);
            assertTrue(input instanceof RoundedEditText);
            input.setText("   ");
            assertFalse(send.isEnabled());
            input.setText("Thank you!");
            assertTrue(send.isEnabled());
            send.performClick();
            assertEquals("", input.getText().toString());
            assertFalse(send.isEnabled());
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
            View overlay = composer.getChildAt(composer.getChildCount() - 1);
            assertEquals(View.VISIBLE, overlay.getVisibility());
            assertTrue(overlay.isClickable());
        }
    }
}
