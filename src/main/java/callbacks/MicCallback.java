package callbacks;

/**
 * Told by MicButtonView when its button is released while the device is offline, so speech input
 * can't be used; the click itself is then not fired.
 */
public interface MicCallback {
    void onMicUnavailable();
}
