package com.daltador.render.effects;

/**
 * A ring the line is wrapped around: its radius and width, the clear hole in its middle, the top
 * and eye heights, plus an offset ({@code dx}, {@code dy}, {@code dz}) and a {@code spin} in
 * radians about the vertical axis.
 */
public record Ring(float radius, float width, float holeHalfWidth, float holeHeight, float top, float eyeY,
                   float dx, float dy, float dz, float spin) {

    private static final float MIN_RADIUS = 8f;

    /** A plain ring with no offset and no spin. */
    public Ring(float radius, float width, float holeHalfWidth, float holeHeight, float top, float eyeY) {
        this(radius, width, holeHalfWidth, holeHeight, top, eyeY, 0f, 0f, 0f, 0f);
    }

    /** Whether this ring has a clear hole in its middle. */
    public boolean clearMiddle() {
        return holeHalfWidth > 0f && holeHeight > 0f;
    }

    /** Effective radius at a depth, floored so it never collapses. */
    float radiusAt(float depth) {
        // Depth shrinks the radius: radius 20 at depth 15 gives 8, and depth 30 still gives 8.
        return Math.max(MIN_RADIUS, radius - depth);
    }

    /** A glyph's y on the ring: relative to the top, spread about the eye height by the ratio of
     *  the given radius to the ring's own, plus the y offset. */
    float y(float y, float wordY, float radius) {
        // Divides by the ring's own radius, so that radius must be nonzero. At the ring's own
        // radius the middle term is 0. At half the radius, a glyph 20 px below eye height moves up
        // 10.
        return y - top + (wordY - eyeY) * (radius / this.radius - 1f) + dy;
    }

    /** A position's x after the spin about the vertical axis, plus the x offset. */
    float lineX(float x, float z) {
        // Rotation about the vertical axis. lineZ must get the same unrotated x and z. Spin 0
        // skips the trig.
        return spin == 0f ? x + dx : (float) (x * Math.cos(spin) + z * Math.sin(spin)) + dx;
    }

    /** A position's z after the spin about the vertical axis, plus the z offset. */
    float lineZ(float x, float z) {
        return spin == 0f ? z + dz : (float) (-x * Math.sin(spin) + z * Math.cos(spin)) + dz;
    }
}
