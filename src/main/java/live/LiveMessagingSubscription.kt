package live

import app.screens.LiveMessagingListener

/** One chat screen's hold on the live (websocket) messages: LiveMessagingManager tells its listener of each. */
class LiveMessagingSubscription(val listener: LiveMessagingListener)
