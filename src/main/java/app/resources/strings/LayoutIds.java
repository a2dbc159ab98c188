/*
 * Holds two fixed integer layout ids as static constants.
 */
package app.resources.strings;

public final class LayoutIds {

    public static final int firstId;
    public static final int secondId;

    static {
        firstId = 2131558501;
        secondId = 2131558521;
    }
}
