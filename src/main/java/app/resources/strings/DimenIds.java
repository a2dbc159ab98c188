/*
 * Holds two fixed integer resource ids as static constants.
 */
package app.resources.strings;

public final class DimenIds {

    public static final int firstId;
    public static final int secondId;

    static {
        firstId = 2131034114;
        secondId = 2131034121;
    }
}
