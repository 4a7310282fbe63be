package com.daltador.media;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;

/**
 * JNA callback taking five pointer arguments: the notification centre, the observer, the
 * notification's name, its object and its user-info dictionary.
 */
public interface MacPosted extends Callback {
    /**
     * Parameter order must match the native signature; JNA passes arguments by position.
     */
    void invoke(Pointer center, Pointer observer, Pointer name, Pointer object, Pointer userInfo);
}
