package app.chat.listeners;

import com.quickblox.chat.model.QBChatMessage;

/**
 * Told on the main thread whether a tracked chat message reached the server (its receipt came
 * back) or failed (no receipt before the timeout). CH is the chat the message was sent in.
 */
public interface MessageStatusListener<CH> {

    void processMessageSent(CH chat, QBChatMessage message);

    void processMessageFailed(CH chat, QBChatMessage message);
}
