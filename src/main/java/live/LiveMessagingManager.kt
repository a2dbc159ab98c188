package live

import android.os.Handler
import android.os.Looper
import app.api.ApiClient
import app.ui.TdLog
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import socket.SocketMessage
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The live chat socket. It is open while at least one chat screen is subscribed and an address is
 * known (WebsocketAuthHandler hands it over); each frame goes to every subscription's listener on
 * the main thread, and a failed socket tells them onError.
 */
object LiveMessagingManager {

    private val subscriptions = CopyOnWriteArrayList<LiveMessagingSubscription>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val client by lazy { OkHttpClient() }
    private var url: String? = null
    private var token: String? = null
    private var socket: WebSocket? = null

    @JvmStatic
    fun subscribe(subscription: LiveMessagingSubscription) {
        subscriptions.add(subscription)
        open()
    }

    @JvmStatic
    fun unsubscribe(subscription: LiveMessagingSubscription) {
        subscriptions.remove(subscription)
        if (subscriptions.isEmpty()) {
            close()
        }
    }

    /** A new address (or token) closes the socket to the old one; it opens again while anyone listens. */
    @JvmStatic
    @Synchronized
    fun connect(url: String, token: String?) {
        if (url == this.url && token == this.token) {
            return
        }
        close()
        this.url = url
        this.token = token
        if (subscriptions.isNotEmpty()) {
            open()
        }
    }

    @Synchronized
    private fun open() {
        val address = url ?: return
        if (socket != null) {
            return
        }
        // A relative address is on the app server; ws:// and wss:// ones are used as they are.
        val resolved = if (address.startsWith("ws", ignoreCase = true)) address else ApiClient.resolveUrl(address)
        val request = Request.Builder().url(resolved)
        token?.let { request.header("Authorization", "Bearer $it") }
        socket = client.newWebSocket(request.build(), Listener())
    }

    @Synchronized
    private fun close() {
        socket?.close(1000, null)
        socket = null
    }

    @Synchronized
    private fun onClosed(closed: WebSocket) {
        if (socket === closed) {
            socket = null
        }
    }

    private class Listener : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = SocketMessage(text)
            mainHandler.post {
                subscriptions.forEach { it.listener.onMessageReceived(message) }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            val current = synchronized(LiveMessagingManager) {
                (socket === webSocket).also { onClosed(webSocket) }
            }
            if (current) {
                mainHandler.post {
                    subscriptions.forEach { it.listener.onError() }
                }
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            onClosed(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            TdLog.error(this, "live messaging socket failed: " + t.message)
            onClosed(webSocket)
            mainHandler.post {
                subscriptions.forEach { it.listener.onError() }
            }
        }
    }
}
