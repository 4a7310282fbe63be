package com.daltador.media;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;

/**
 * JNA callback taking five pointer arguments, the first two being the
 * Objective-C receiver and selector.
 */
public interface MacPosted extends Callback {
    /**
     * Parameter order must match the native signature; JNA passes arguments by position.
     */
    void invoke(Pointer self, Pointer cmd, Pointer arg0, Pointer arg1, Pointer arg2);
}
