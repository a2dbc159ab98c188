/*
 * Exercises the chat screens end to end on Robolectric through AppDriver and its stub server. It
 * covers the message room's bubbles, separators and colours; sending text, suggestion chips,
 * action answers and attachments; the inbox; the category modal; the consult chat's polling
 * service; and payments requested in a closed room. Static helpers open a screen from the Messages
 * home and read views back: children counted by type, a bubble's label text and horizontal
 * position, frame fills, and avatar disc colours. Assertions check both what the views show and
 * the JSON body the stub server last received at each path. Each test starts its own app in
 * try-with-resources, so it is closed when the test ends.
 */
package com.gardafen.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.TextView;

import com.gardafen.members.sdk.views.FieldTextView;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.utils.ChatPollingService;
import com.gardafen.members.sdk.views.MessageComposerView;
import com.gardafen.members.sdk.views.MicButtonView;
import com.gardafen.members.sdk.views.TdAvatarInitials;
import com.gardafen.members.sdk.views.rows.MessageInboxRow;
import com.gardafen.members.sdk.views.UnreadMessageView;
import com.gardafen.members.sdk.views.chat.ParticipantJoinView;
import com.gardafen.members.sdk.views.chat.AttachmentDocumentView;
import com.gardafen.members.sdk.views.chat.AttachmentImageView;
import com.gardafen.members.sdk.views.chat.ChatActionButtonView;
import com.gardafen.members.sdk.views.chat.ChatActionsView;
import com.gardafen.members.sdk.views.chat.ChatLabelView;
import com.gardafen.members.sdk.views.chat.ChatMessageBubble;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;

import app.navigation.FormController;
import app.screens.ConsultHost;
import app.screens.PaymentFormViewController;
import app.screens.PhotoUploadScreen;
import app.screens.MessageRoomScreen;

/** The message room: bubbles from the room's fields, day separators, sending and the auto-response. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /** Opens a chat screen from the Messages home screen by its button. */
    static FormController openChat(AppDriver app, String button, String screen) throws InterruptedException {
        // waitForScreen blocks until the named screen is on top and returns its controller.
        app.open("chat", "chat_home");
        app.tap(button);
        return app.waitForScreen(screen);
    }

    static MessageRoomScreen openRoom(AppDriver app) throws InterruptedException {
        // Fails with ClassCastException if the chat_room screen is some other controller type.
        return (MessageRoomScreen) openChat(app, "openRoom", "chat_room");
    }

    /**
     * Counts direct children only; matching views nested deeper are not counted. In the room's
     * content, three bubbles and two day labels give 3 and 2.
     */
    static int count(ViewGroup group, Class<?> type) {
        int count = 0;
        for (int i = 0; i < group.getChildCount(); i++) {
            count += type.isInstance(group.getChildAt(i)) ? 1 : 0;
        }
        return count;
    }

    /** The text of the bubble's message label (its first text view), which has a width to show it in. */
    static String text(View bubble) {
        // find returns the first TextView. The width check fails the test for a label with zero
        // width, so a collapsed or unlaid-out message is never read as shown.
        TextView label = AppDriver.find(bubble, TextView.class);
        assertTrue("no width for " + label.getText(), label.getWidth() > 0);
        return label.getText().toString();
    }

    /** Where the centre of the bubble's message lies across the window: 0 at its left edge, 1 at its right. */
    static float across(View bubble) {
        TextView label = AppDriver.find(bubble, TextView.class);
        int[] at = new int[2];
        label.getLocationInWindow(at);
        // Uses the root view's width as the window's. For example, a label at x = 100 px, 200 px
        // wide, in a 1000 px window gives (100 + 100) / 1000 = 0.2, which is in the left half.
        return (at[0] + label.getWidth() / 2f) / label.getRootView().getWidth();
    }

    /** The fill of an action or attachment bubble's frame. */
    static int fill(ChatActionsView message) {
        // The cast requires the frame's background to be a GradientDrawable; its default colour is
        // returned.
        return ((GradientDrawable) message.findViewById(R.id.actions_container).getBackground()).getColor().getDefaultColor();
    }

    /** The message's avatar shows these initials, drawn in a colour other than its disc's (the sender's avatarTextColor on its avatarColor): the disc's colour. */
    static int showsInitials(View message, String initials) {
        TdAvatarInitials avatar = AppDriver.find(message, TdAvatarInitials.class);
        assertEquals(initials, avatar.getText().toString());
        // The disc colour is returned so callers can compare senders across messages.
        int disc = ((GradientDrawable) avatar.getBackground()).getColor().getDefaultColor();
        assertNotEquals(disc, avatar.getCurrentTextColor());
        return disc;
    }

    @Test
    public void roomShowsItsMessagesAsBubblesUnderDaySeparators() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            MessageRoomScreen room = openRoom(app);
            assertTrue(app.field("m101") instanceof ChatMessageBubble);
            assertEquals("Hello Alex, how are you feeling today?", text(app.field("m101")));
            ChatMessageBubble first = (ChatMessageBubble) app.field("m101");
            assertNotEquals(first.getBubbleColor(), AppDriver.find(first, TextView.class).getCurrentTextColor());
            showsInitials(first, "DC");
            // a bubble shows its message's time (09:30 UTC) in the device's zone; the member's own message sits on the right
            assertNotNull(AppDriver.findText(first, new SimpleDateFormat("hh:mm a").format(Date.from(Instant.parse("2026-12-14T09:30:00Z")))));
            // A centre below 0.5 places the other party's message in the left half; above 0.5
            // places the member's in the right.
            assertTrue(across(first) < 0.5f);
            assertTrue(across(app.field("m102")) > 0.5f);
            // the room's bar: what it shows on it reads against the bar's colour
            ViewGroup bar = app.activity.rootNavigator.getTitleBar();
            // The bar's background must be a ColorDrawable for this cast to hold.
            assertNotEquals(((ColorDrawable) bar.getBackground()).getColor(), AppDriver.findText(bar, "Dana Cruz, RN").getCurrentTextColor());
            assertTrue(AppDriver.findText(bar, "Care team").isShown());
            // Labels, the unread line and other row types are not ChatMessageBubble, so only the
            // three message bubbles count here.
            assertEquals(3, count(room.contentLayout, ChatMessageBubble.class));
            // two days of messages: one separator before each day's first message
            assertEquals(2, count(room.contentLayout, ChatLabelView.class));
            // The child just before m103 is a separator, which marks m103 as the first message of
            // the second day.
            assertTrue(room.contentLayout.getChildAt(room.contentLayout.indexOfChild(app.field("m103")) - 1) instanceof ChatLabelView);
        }
    }

    @Test
    public void sentMessageReachesTheServerAndShowsInTheRoomWithTheAutoResponse() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            MessageRoomScreen room = openRoom(app);
            MessageComposerView composer = room.composerView;
            View send = composer.getMessagingSendButton();
            // The send button stays disabled while the composer is empty; entering text enables
            // it.
            assertFalse(send.isEnabled());
            AppDriver.find(composer, EditText.class).setText("Can I move my appointment?");
            assertTrue(send.isEnabled());
            // The unsigned shift isolates the alpha byte as 0–255: 0xFF336699 >>> 24 is 255, where
            // >> would give -1. 0xFF means the tint is fully opaque.
            assertEquals("the room's colour shows", 0xFF, ((PorterDuffColorFilter) ((ImageView) send).getColorFilter()).getColor() >>> 24);
            AppDriver.tap(send);
            // Five bubbles means the room's three plus the sent message and the auto-response.
            AppDriver.waitUntil("the sent bubble", () -> count(room.contentLayout, ChatMessageBubble.class) == 5);

            // last returns the most recent request received at that path, and text() is its body.
            JSONObject sent = new JSONObject(app.server.last("chat/messages").text());
            assertEquals("Can I move my appointment?", sent.getString("body"));
            assertEquals(7, sent.getInt("message_room_id"));
            ViewGroup content = room.contentLayout;
            // The last two children are the sent message and then the auto-response, in that
            // order.
            assertEquals("Can I move my appointment?", text(content.getChildAt(content.getChildCount() - 2)));
            assertEquals("We answer within one business day.", text(content.getChildAt(content.getChildCount() - 1)));
        }
    }

    @Test
    public void unreadLineJoinedParticipantAndSystemLineShowAmongTheMessages() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            MessageRoomScreen room = openRoom(app);
            ViewGroup content = room.contentLayout;
            // the unread line goes before the first unread message's day separator
            assertTrue(content.getChildAt(content.indexOfChild(app.field("m103")) - 2) instanceof UnreadMessageView);
            assertEquals(1, count(content, UnreadMessageView.class));
            ParticipantJoinView joined = (ParticipantJoinView) app.field("joined");
            assertEquals("Sam Ortiz", joined.getParticipant().getName());
            assertTrue(app.field("notice") instanceof FieldTextView);
            assertEquals("Messages are answered on business days.", text(app.field("notice")));
        }
    }

    @Test
    public void suggestionChipSendsItsMessage() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            MessageRoomScreen room = openRoom(app);
            AppDriver.tap(AppDriver.findText(app.field("suggestions"), "Book a visit")); // its label: the dismiss control lies at its end
            // m1001 is the field id the first message sent in each of these runs gets.
            AppDriver.waitUntil("the chip's message", () -> app.top().fieldViews.containsKey("m1001"));
            assertEquals("I would like to book a visit.", new JSONObject(app.server.last("chat/messages").text()).getString("body"));
            assertEquals("I would like to book a visit.", text(app.field("m1001")));
            // the chip's dismiss control posts its dismissAction
            AppDriver.tap(AppDriver.find(app.field("suggestions"), ImageView.class));
            AppDriver.waitUntil("the dismissal", () -> app.server.last("chat/suggestions/dismiss") != null);
            JSONObject dismissed = new JSONObject(app.server.last("chat/suggestions/dismiss").text());
            // The dismissal names the chip by its id, "book", and carries the room id.
            assertEquals("book", dismissed.getString("suggestion"));
            assertEquals(7, dismissed.getInt("message_room_id"));
        }
    }

    @Test
    public void olderMessagesLoadAboveOnScrollingToTheTop() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            MessageRoomScreen room = openRoom(app);
            // the user scrolls down to the latest message, then up to the top
            AppDriver.scroll(room.getPageView(), 400);
            assertEquals(null, app.server.last("chat/messages/older"));
            AppDriver.scroll(room.getPageView(), 0);
            AppDriver.waitUntil("the older page", () -> room.fieldViews.containsKey("m99"));
            // The older-page request names the oldest message shown, 101, as its cursor.
            assertEquals(101, new JSONObject(app.server.last("chat/messages/older").text()).getInt("record_id"));
            // The page brings m99 and m100 but stops short of m98.
            assertFalse(room.fieldViews.containsKey("m98"));
            ViewGroup content = room.contentLayout;
            // Older messages are inserted above the existing ones, in chronological order.
            assertTrue(content.indexOfChild(app.field("m99")) < content.indexOfChild(app.field("m100")));
            assertTrue(content.indexOfChild(app.field("m100")) < content.indexOfChild(app.field("m101")));
        }
    }

    @Test
    public void actionButtonAnswersTheMessageAndIsDisabledAfter() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            MessageRoomScreen room = openRoom(app);
            // The disc colour of the first plain bubble, used to match the sender on the action
            // message.
            int dana = showsInitials(app.field("m101"), "DC");
            ChatActionsView message = (ChatActionsView) app.field("m104");
            assertEquals(dana, showsInitials(message, "DC")); // the sender's colours, as on her plain bubble
            ChatActionButtonView keep = message.getActionButtonsList().get(0);
            ChatActionButtonView call = message.getActionButtonsList().get(1);
            assertEquals("Keep it", keep.getTextView().getText().toString());
            // text, separator and button each in their palette colour, none in the bubble's fill
            TextView question = message.findViewById(R.id.field_text);
            ViewGroup rows = (ViewGroup) keep.getParent();
            int separator = ((ColorDrawable) rows.getChildAt(rows.indexOfChild(keep) - 1).getBackground()).getColor();
            // A distinct count of 4 means no two of the four colours are the same.
            assertEquals(4, java.util.stream.IntStream.of(fill(message), question.getCurrentTextColor(), separator, keep.getTextView().getCurrentTextColor()).distinct().count());
            assertTrue(keep.isEnabled());
            // Only the first action starts enabled.
            assertFalse(call.isEnabled());
            AppDriver.tap(keep);
            AppDriver.waitUntil("the answer", () -> room.fieldViews.containsKey("m1001"));
            JSONObject sent = new JSONObject(app.server.last("chat/actions").text());
            assertEquals("Keep it", sent.getString("answer"));
            // message_id is the id of the answered message, m104.
            assertEquals(104, sent.getInt("message_id"));
            assertEquals("Keep it", text(app.field("m1001")));
            // After the answer comes back, the answered button is disabled as well.
            assertFalse(keep.isEnabled());
        }
    }

    @Test
    public void documentAttachmentShowsItsKindAndSizeAndOpensOnTap() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            openRoom(app);
            AttachmentDocumentView document = AppDriver.find(app.field("m105"), AttachmentDocumentView.class);
            // The label joins the document's title, a newline, its kind and its size.
            assertEquals("Visit summary\npdf | 47 KB", text(document));
            assertNotEquals(fill((ChatActionsView) app.field("m105")), AppDriver.find(document, TextView.class).getCurrentTextColor());
            AppDriver.tap(document);
            app.waitForScreen("chat_document");
        }
    }

    @Test
    public void inboxShowsEachThreadWithInitialsAndUnreadDotAndATapOpensItsRoom() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            FormController inbox = openChat(app, "inbox", "chat_inbox");
            java.util.List<MessageInboxRow> rows = new java.util.ArrayList<>();
            // Only MessageInboxRow children are collected; any other rows in the list are skipped.
            for (int i = 0; i < inbox.rowLayouts.getChildCount(); i++) {
                if (inbox.rowLayouts.getChildAt(i) instanceof MessageInboxRow) {
                    rows.add((MessageInboxRow) inbox.rowLayouts.getChildAt(i));
                }
            }
            assertEquals(2, rows.size());
            TdAvatarInitials initials = rows.get(0).findViewById(R.id.common_row_chat_image_initials);
            assertEquals(View.VISIBLE, initials.getVisibility());
            assertEquals("DC", initials.getText().toString());
            assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.new_message_icon).getVisibility());
            // The read thread's dot is hidden with INVISIBLE, not GONE.
            assertEquals(View.INVISIBLE, rows.get(1).findViewById(R.id.new_message_icon).getVisibility());
            AppDriver.tap(rows.get(0));
            app.waitForScreen("chat_room");
        }
    }

    @Test
    public void categoryConfirmedInItsModalGoesWithTheRoomsNextMessage() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            MessageRoomScreen room = openRoom(app);
            app.tap("ask_question");
            // modalScreen is null while no modal is shown.
            AppDriver.waitUntil("the categories", () -> app.activity.rootNavigator.modalScreen != null);
            FormController categories = app.activity.rootNavigator.modalScreen;
            View confirm = categories.fieldViews.get("confirm_button");
            // Confirm stays disabled until a category is chosen.
            assertFalse(confirm.isEnabled());
            assertTrue("the modal's close button", AppDriver.seen(categories.navigator.getCloseButton()));
            AppDriver.tap(AppDriver.findText(categories.fieldViews.get("categories"), "Billing"));
            assertTrue(confirm.isEnabled());
            AppDriver.tap(confirm);
            AppDriver.waitUntil("the room again", () -> app.activity.rootNavigator.modalScreen == null);
            // Once a category is confirmed, the room hides its ask_question control.
            assertEquals(View.GONE, room.fieldViews.get("ask_question").getVisibility());

            AppDriver.find(room.composerView, EditText.class).setText("Why was I charged twice?");
            AppDriver.tap(room.composerView.getMessagingSendButton());
            AppDriver.waitUntil("the message at the server", () -> app.server.last("chat/messages") != null);
            // The chosen label "Billing" goes out as the code "billing" in message_type_cd on the
            // room's next message.
            assertEquals("billing", new JSONObject(app.server.last("chat/messages").text()).getString("message_type_cd"));
        }
    }

    static ConsultHost openConsult(AppDriver app) throws InterruptedException {
        return (ConsultHost) openChat(app, "consult", "chat_consult");
    }

    /** The chat's message with this id once it came, scrolled to as a user does. */
    static View message(AppDriver app, int id) throws InterruptedException {
        // Waits on the top screen's field map, where messages are keyed "m" plus their id.
        AppDriver.waitUntil("message " + id, () -> app.top().fieldViews.containsKey("m" + id));
        return app.field("m" + id);
    }

    /** On a phone's height, where the page is taller than its first messages. */
    @Test
    @Config(qualifiers = "h800dp")
    public void consultChatPollsForItsMessagesUntilTheSessionIsClosed() throws Exception {
        // h800dp sets an 800dp screen height, so the page is taller than the first messages.
        try (AppDriver app = AppDriver.start()) {
            ConsultHost chat = openConsult(app);
            // runStartedService runs the service the consult screen started and returns the
            // instance.
            ChatPollingService polling = AppDriver.runStartedService(ChatPollingService.class);
            // The service shows a foreground notification whose text is checked here.
            assertEquals("Your consult chat is open.", shadowOf(polling).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
            // the member writes first; the clinician's reply and a second message come by polling, each at its own height
            AppDriver.find(chat.composerView, EditText.class).setText("My throat hurts.");
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // as long as typing takes: the button's mode change plays out
            // Tapping the mic button sends the typed text, since by now it has switched mode.
            AppDriver.tap(AppDriver.find(chat.composerView, MicButtonView.class));
            View member = message(app, 1001);
            // Posting to chat/agent adds a clinician message on the stub server. Its message_id is
            // the id the next poll brings into the chat.
            View reply = message(app, new JSONObject(app.post("chat/agent", "{\"message_room_id\":12,\"text\":\"Hello, I am Dr. Reyes. How can I help?\"}")).getInt("message_id"));
            assertEquals("Hello, I am Dr. Reyes. How can I help?", text(reply));
            View second = message(app, new JSONObject(app.post("chat/agent", "{\"message_room_id\":12,\"text\":\"Since when?\"}")).getInt("message_id"));
            assertEquals("Since when?", text(second));
            assertEquals("My throat hurts.", text(app.field("m1001")));
            assertEquals(second.getHeight(), member.getHeight());
            // No timeout line shows while replies keep coming.
            assertEquals(null, AppDriver.findText(chat.errorModel, "No answer came. Please try again later."));
            // Polls carry the consult room's id.
            assertEquals(12, new JSONObject(app.server.last("chat/poll").text()).getInt("message_room_id"));
            app.post("chat/sessions/close", "{\"message_room_id\":12}");
            // Closing the session on the server makes the service call stopSelf, which
            // isStoppedBySelf reports.
            AppDriver.waitUntil("polling stopped", () -> shadowOf(polling).isStoppedBySelf());
        }
    }

    @Test
    public void consultChipShowsAPlaceholderUntilItsMessageComesBackByPolling() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            ConsultHost chat = openConsult(app);
            ChatPollingService polling = AppDriver.runStartedService(ChatPollingService.class);
            app.tap("suggestions");
            // A "..." placeholder bubble stands in for the chip's message until polling returns
            // it.
            assertEquals("...", text(app.field("placeholderBubble")));
            AppDriver.waitUntil("the chip's message", () -> chat.fieldViews.containsKey("m1001"));
            assertEquals("I need a refill.", text(app.field("m1001")));
            // The placeholder is removed once the real message arrives.
            assertFalse(chat.fieldViews.containsKey("placeholderBubble"));
            app.post("chat/sessions/close", "{\"message_room_id\":12}");
            AppDriver.waitUntil("polling stopped", () -> shadowOf(polling).isStoppedBySelf());
        }
    }

    @Test
    public void consultPollingEndsWithoutAnswersOrAConnectionOrOnceTheMemberLeaves() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            ConsultHost chat = openConsult(app);
            ChatPollingService polling = AppDriver.runStartedService(ChatPollingService.class);
            // No agent messages are posted here, so polls bring nothing: the no-answer line
            // appears and the service stops.
            AppDriver.waitUntil("the no-answer line", () -> AppDriver.findText(chat.errorModel, "No answer came. Please try again later.") != null);
            AppDriver.waitUntil("polling stopped", () -> shadowOf(polling).isStoppedBySelf());
        }
        try (AppDriver app = AppDriver.start()) {
            openConsult(app);
            ChatPollingService polling = AppDriver.runStartedService(ChatPollingService.class);
            AppDriver.waitUntil("a poll", () -> app.server.last("chat/poll") != null);
            // Here the member leaves during a poll; a message arriving afterwards must not keep
            // the service running.
            app.activity.onBackPressed(); // the member leaves while the poll waits
            app.post("chat/agent", "{\"message_room_id\":12,\"text\":\"Are you there?\"}");
            AppDriver.waitUntil("polling stopped", () -> shadowOf(polling).isStoppedBySelf());
        }
        try (AppDriver app = AppDriver.start()) {
            ConsultHost chat = openConsult(app);
            // With no active network, the service shows the offline line and stops without sending
            // a single poll.
            shadowOf((ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            ChatPollingService polling = AppDriver.runStartedService(ChatPollingService.class);
            AppDriver.waitUntil("the offline line", () -> chat.errorModel.getChildCount() > 0);
            assertTrue(((TextView) chat.errorModel.getChildAt(0)).getText().toString().startsWith("The Internet connection appears to be offline."));
            AppDriver.waitUntil("polling stopped", () -> shadowOf(polling).isStoppedBySelf());
            assertEquals(null, app.server.last("chat/poll"));
        }
    }

    @Test
    public void photoPickedInTheRoomIsUploadedAndSentAsItsMessage() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            MessageRoomScreen room = openRoom(app);
            AppDriver.tap(room.composerView.getAttachmentButton());
            // Item 1 of the attachment chooser starts an activity for result, which is read as the
            // gallery pick.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            ShadowActivity.IntentForResult gallery = shadowOf(app.activity).getNextStartedActivityForResult();
            // handOver answers the pick with this file name and these bytes.
            UploadTest.handOver(app, gallery, "rash.jpg", "rash-photo-bytes".getBytes(StandardCharsets.UTF_8));
            AppDriver.waitUntil("the photo modal", () -> app.activity.rootNavigator.modalScreen instanceof PhotoUploadScreen);
            FormController modal = app.activity.rootNavigator.modalScreen;
            assertTrue("the modal's close button", AppDriver.seen(modal.navigator.getCloseButton()));
            AppDriver.find(modal.fieldViews.get("photoName"), EditText.class).setText("Rash on my arm");
            AppDriver.tap(modal.fieldViews.get("addToConsultButton"));
            AppDriver.waitUntil("the photo's message", () -> room.fieldViews.containsKey("m1001"));
            // The upload request's body contains the picked bytes.
            assertTrue(app.server.last("photo_uploads").text().contains("rash-photo-bytes"));
            JSONObject sent = new JSONObject(app.server.last("chat/messages").text());
            // The message refers to the upload by attachment_id and uses the name typed in the
            // modal as its body.
            assertEquals("upload-1", sent.getString("attachment_id"));
            assertEquals("Rash on my arm", sent.getString("body"));
            assertEquals("Rash on my arm", text(app.field("m1001")));
            // Sending closes the photo modal.
            assertEquals(null, app.activity.rootNavigator.modalScreen);
        }
    }

    @Test
    public void imageAttachmentShowsUpToThreeThumbnailsFromTheServer() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            openChat(app, "closedRoom", "chat_closed");
            AttachmentImageView images = AppDriver.find(app.field("m302"), AttachmentImageView.class);
            // The large image and both small thumbnails must each receive a drawable and be
            // visible.
            for (int id : new int[]{R.id.iv_attachment_image, R.id.iv_top_small, R.id.iv_bottom_small}) {
                ImageView thumbnail = images.findViewById(id);
                AppDriver.waitUntil("a thumbnail", () -> thumbnail.getDrawable() != null);
                assertEquals(View.VISIBLE, thumbnail.getVisibility());
            }
            // Image requests to the server carry the mobile-app-request header.
            assertTrue(app.server.last("chat/statement.png").headers.containsKey("mobile-app-request"));
            assertEquals("Here are the statements you asked for.", ((TextView) images.findViewById(R.id.tv_image_description)).getText().toString());
        }
    }

    @Test
    public void paymentAskedForInARoomDisablesItsButtonOnceMade() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            openChat(app, "closedRoom", "chat_closed");
            ChatActionButtonView pay = ((ChatActionsView) app.field("m303")).getActionButtonsList().get(0);
            AppDriver.tap(pay);
            AppDriver.waitUntil("the payment form", () -> app.activity.rootNavigator.modalScreen instanceof PaymentFormViewController);
            FormController form = app.activity.rootNavigator.modalScreen;
            assertTrue("the modal's close button", AppDriver.seen(form.navigator.getCloseButton()));
            EditText card = AppDriver.find(form.fieldViews.get("cc_info.masked_card_number"), EditText.class);
            // An eight-digit number is rejected with an alert, and the pay button stays enabled.
            card.setText("4111 1111");
            AppDriver.tap(form.fieldViews.get("pay"));
            AppDriver.waitUntil("the card's error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals("The card number is not valid.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            assertTrue(pay.isEnabled());
            // A full sixteen-digit number is accepted; the modal closes and the room's pay button
            // is disabled.
            card.setText("4111 1111 1111 1111");
            AppDriver.tap(form.fieldViews.get("pay"));
            AppDriver.waitUntil("the room again", () -> app.activity.rootNavigator.modalScreen == null);
            assertFalse(pay.isEnabled());
        }
    }

    @Test
    public void payingTheSecondPaymentDueDisablesThatMessagesButtonOnly() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            openChat(app, "closedRoom", "chat_closed");
            ChatActionButtonView first = ((ChatActionsView) app.field("m303")).getActionButtonsList().get(0);
            ChatActionButtonView second = ((ChatActionsView) app.field("m304")).getActionButtonsList().get(0);
            AppDriver.tap(second);
            AppDriver.waitUntil("the payment form", () -> app.activity.rootNavigator.modalScreen instanceof PaymentFormViewController);
            FormController form = app.activity.rootNavigator.modalScreen;
            AppDriver.find(form.fieldViews.get("cc_info.masked_card_number"), EditText.class).setText("4111 1111 1111 1111");
            AppDriver.tap(form.fieldViews.get("pay"));
            AppDriver.waitUntil("the room again", () -> app.activity.rootNavigator.modalScreen == null);
            // The payment names m304's message, the one whose button was tapped.
            assertEquals(304, new JSONObject(app.server.last("chat/payments").text()).getInt("message_id"));
            assertFalse(second.isEnabled());
            // Only the paid message's button is disabled; the other payment request stays open.
            assertTrue(first.isEnabled());
        }
    }
}
