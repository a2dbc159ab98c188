package app.screens

import socket.SocketMessage

/** Receives the events of a live-messaging (websocket) subscription of a chat screen. */
interface LiveMessagingListener {
    fun onError()

    fun onMessageReceived(message: SocketMessage)
}
