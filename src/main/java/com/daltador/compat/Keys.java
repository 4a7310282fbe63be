/*
 * Holds integer ids for one letter key, the editing and confirm keys, and three mouse buttons.
 */
package com.daltador.compat;

/** Input key ids. */
public final class Keys {
    public static final int B = 5;

    public static final int BACKSPACE = 42, ESCAPE = 41, RETURN = 40, NUMPAD_ENTER = 88;

    public static final int MOUSE_LEFT = 1, MOUSE_RIGHT = 3, MOUSE_MIDDLE = 2;

    /**
     * Private so the class cannot be instantiated; it only holds constants.
     */
    private Keys() {}
}
