package com.daltador.compat;

/**
 * GL state helpers. The calls are no-ops.
 */
public final class OldGl {
    private OldGl() {}

    /**
     * Every argument is ignored, so a call never changes any state.
     */
    public static void color(float r, float g, float b, float a) {}

    public static void texture(Object handle) {}
}
