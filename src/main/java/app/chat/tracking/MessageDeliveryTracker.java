/*
 * Tracks outgoing chat messages until a matching incoming chat stanza arrives or a timer runs out,
 * then reports sent or failed to the chat's status listeners on the main handler. trackMessage
 * stores the stanza and its chat message under the stanza id and schedules a TimeoutTask.
 * processPacket routes incoming stanzas to handleReceived, which cancels that timer; onTimeout
 * runs when the timer fires. Both paths remove the pending entries from concurrent maps, so
 * whichever removes them first reports and the other returns early. Subclasses supply findChat and
 * sendMessage.
 */
package app.chat.tracking;

import com.quickblox.chat.model.QBChatMessage;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.FlexibleStanzaTypeFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

import app.chat.listeners.MessageStatusListener;

@Deprecated
public abstract class MessageDeliveryTracker<CH extends ChatHandle> extends BaseChatManager implements TimeoutHandler, StanzaListener {

    /**
     * Keyed by stanza id; trackMessage fills both maps for an id, and the two completion paths
     * drain both.
     */
    private final Map<String, Message> pendingMessages = new ConcurrentHashMap<>();
    private final Map<String, QBChatMessage> pendingChatMessages = new ConcurrentHashMap<>();
    /**
     * Holds each pending timer by stanza id so that a receipt can cancel it before it fires.
     */
    private final Map<String, Future> timeoutFutures = new ConcurrentHashMap<>();
    /**
     * A single thread, so timeouts run one at a time.
     */
    private final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);

    /**
     * Decides which outgoing stanzas are tracked at all; rejected ones get no timer and no status
     * callback.
     */
    private FlexibleStanzaTypeFilter<Message> messageFilter = new ChatMessageFilter();

    public MessageDeliveryTracker(XMPPConnection connection) {
        super(connection);
    }

    protected void trackMessage(Message packet, QBChatMessage chatMessage) {
        // With tracking disabled, nothing is stored and no listener ever hears about the message.
        if (!AppConfig.settings().isTrackingEnabled()) {
            return;
        }

        if (messageFilter.accept(packet)) {
            pendingMessages.put(packet.getStanzaId(), packet);
            pendingChatMessages.put(packet.getStanzaId(), chatMessage);

            scheduleTimeout(packet);
        }
    }

    private void scheduleTimeout(Message packet) {
        // The delay comes from AppConfig.timeoutMillis(); for example, 5000 reports failure about
        // five seconds after tracking unless a receipt arrives first.
        ScheduledFuture future = scheduler.schedule(new TimeoutTask(packet, this),
                AppConfig.timeoutMillis(), TimeUnit.MILLISECONDS);
        timeoutFutures.put(packet.getStanzaId(), future);
    }

    private static class TimeoutTask implements Runnable {

        /**
         * A weak reference, so a task waiting in the scheduler queue does not keep the tracker
         * reachable; if the tracker has been collected, the task does nothing.
         */
        WeakReference<TimeoutHandler> listenerRef;
        private Message packet;

        public TimeoutTask(Message packet, TimeoutHandler listener) {
            this.packet = packet;
            this.listenerRef = new WeakReference<>(listener);
        }

        @Override
        public void run() {
            TimeoutHandler listener = listenerRef.get();
            if (listener != null) {
                listener.onTimeout(packet);
            }
        }
    }

    @Override
    public synchronized void onTimeout(Message packet) {
        // Passes false because this task is the one now running; the call only drops its map
        // entry.
        cancelTimeout(packet.getStanzaId(), false);

        final Message pendingPacket = pendingMessages.remove(packet.getStanzaId());
        // A null here means handleReceived already claimed this id, so no failure is reported.
        if (pendingPacket == null) {
            return;
        }

        final QBChatMessage pendingChatMessage = pendingChatMessages.remove(packet.getStanzaId());
        if (pendingChatMessage == null) {
            return;
        }

        final CH chat = findChat(pendingPacket);
        if (chat != null) {
            notifyFailed(chat, pendingChatMessage);
        }
    }

    protected void cancelTimeout(String id, boolean mayInterruptIfRunning) {
        // The entry is always removed, but the future is cancelled only when mayInterruptIfRunning
        // is true.
        final Future future = timeoutFutures.remove(id);
        if (mayInterruptIfRunning && future != null && !future.isCancelled()) {
            future.cancel(true);
        }
    }

    protected abstract CH findChat(Message packet);

    protected void notifySent(final CH chat, final QBChatMessage chatMessage) {
        final Collection<MessageStatusListener> listeners = chat.getListeners();

        // The listener collection is read on the calling thread; the callbacks themselves run on
        // the main handler.
        AppConfig.mainHandler.post(new Runnable() {

            @Override
            public void run() {
                for (MessageStatusListener listener : listeners) {
                    listener.processMessageSent(chat, chatMessage);
                }
            }
        });
    }

    protected void resend(QBChatMessage chatMessage, CH chat) throws SmackException.NotConnectedException {
        sendMessage(chatMessage, chat);
    }

    /**
     * Subclasses can override this to match incoming stanzas of another type.
     */
    protected StanzaFilter getChatFilter() {
        return MessageTypeFilter.CHAT;
    }

    protected abstract void sendMessage(QBChatMessage chatMessage, CH chat) throws SmackException.NotConnectedException;

    protected void handleReceived(Message packet) {
        String id = packet.getStanzaId();
        // Matches by the incoming stanza's id, so a receipt must carry the same id as the tracked
        // message.
        cancelTimeout(id, true);

        final Message pendingPacket = pendingMessages.remove(id);
        if (pendingPacket == null) {
            return;
        }

        final QBChatMessage chatMessage = pendingChatMessages.remove(id);
        if (chatMessage == null) {
            return;
        }

        final CH chat = findChat(pendingPacket);
        if (chat != null) {
            notifySent(chat, chatMessage);
        }
    }

    protected void notifyFailed(final CH chat, final QBChatMessage chatMessage) {
        final Collection<MessageStatusListener> listeners = chat.getListeners();

        AppConfig.mainHandler.post(new Runnable() {

            @Override
            public void run() {
                for (MessageStatusListener listener : listeners) {
                    listener.processMessageFailed(chat, chatMessage);
                }
            }
        });
    }

    /**
     * shutdownNow drops queued timeouts, but the pending maps keep their entries; a later
     * trackMessage would be rejected by the stopped scheduler.
     */
    public void shutdown() {
        timeoutFutures.clear();
        scheduler.shutdownNow();
    }

    @Override
    public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
        // Non-message stanzas and messages that fail the chat filter are ignored.
        if (packet instanceof Message && getChatFilter().accept(packet)) {
            handleReceived((Message) packet);
        }
    }
}
