/*
 * Enumerates thirteen screen event kinds as plain constants with no extra data.
 */
package analytics

enum class ScreenEvent {
    APP_INITIALIZATION, REFRESH_STACK, USER_SWIPE_REFRESH,
    BACKGROUND_DOWNLOAD, POP_SCREEN, PUSH_SCREEN,
    MODAL_DISMISSED, MODAL_PRESENTED,
    LAUNCH_VIDEO_ROOM, BLOCKING_SCREEN, SSL_ERROR, AUTH_PROMPT,
    OTHER
}
