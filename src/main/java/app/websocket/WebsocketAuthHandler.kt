package app.websocket

import live.LiveMessagingManager
import org.json.JSONObject

/** A live chat screen's websocket_auth value: where its live socket is ("url") and the token it opens with ("token"). */
object WebsocketAuthHandler {

    class WebsocketAuth(val url: String, val token: String?)

    /** Null when there is no object or it names no url. */
    @JvmStatic
    fun parse(json: JSONObject?): WebsocketAuth? {
        val url = json?.optString("url").takeUnless { it.isNullOrEmpty() } ?: return null
        return WebsocketAuth(url, json?.optString("token")?.takeUnless { it.isEmpty() })
    }

    /** Gives live messaging the socket's address; without one the connection stays as it is. */
    @JvmStatic
    fun handle(auth: WebsocketAuth?) {
        auth ?: return
        LiveMessagingManager.connect(auth.url, auth.token)
    }
}
