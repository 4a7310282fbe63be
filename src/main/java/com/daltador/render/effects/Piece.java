package com.daltador.render.effects;

/**
 * One word's worth of glyphs for the effect phase: a string drawn at an x/y in its line with its
 * width, scale, rotation (degrees) and colors.
 *
 * {@code z} pushes the word in depth and {@code turn} spins it; both are 0 for a flat word.
 */
public record Piece(String text, float x, float y, float width, float scale, float rotation,
                    int color, int outline, int glow, int background, float z, float turn) {

    /** A piece with no depth push and no turn. */
    public Piece(String text, float x, float y, float width, float scale, float rotation,
                 int color, int outline, int glow, int background) {
        this(text, x, y, width, scale, rotation, color, outline, glow, background, 0f, 0f);
    }

    /** True when this piece carries no transform at all. */
    public boolean plain() {
        // Exact float compares: any nonzero value, however small, counts as a transform.
        return scale == 1f && rotation == 0f && z == 0f && turn == 0f;
    }

    /** True when this piece needs its own transform space: any rotation, depth push or turn
     *  (a plain scale alone does not). */
    public boolean ownSpace() {
        // Scale is left out here, unlike plain(): a piece that is only scaled needs no own space.
        return rotation != 0f || z != 0f || turn != 0f;
    }
}
