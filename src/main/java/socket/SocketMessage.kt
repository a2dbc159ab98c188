package socket

/**
 * One frame of the live chat socket. The app does not read it: its text goes back to the server
 * as is (the message room sends it as encrypt_message) to fetch what it announced.
 */
class SocketMessage(private val text: String) {
    fun encryptedPayload(): String = text
}
