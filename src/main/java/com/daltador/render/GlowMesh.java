package com.daltador.render;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.daltador.render.effects.GlowLetters;

import org.joml.Matrix4f;

/**
 * The shared maths for the own-type glow: the blur of letters, blobs and stars is worked out here on the
 * CPU, one direction at a time, and shipped as plain coloured triangles whose vertex alpha carries the
 * falloff.
 */
final class GlowMesh {

    /** How far out each stop of the fading rim sits, in sigmas. */
    private static final float[] OUTSIDE = {3.0F, 2.0F, 1.4F, 0.9F, 0.45F};

    /** Cells whose every corner would round to zero alpha are not emitted at all. */
    private static final float FAINTEST = 1.0F / 255.0F;

    /** The width of the star's arms, as a share of its size. */
    private static final float SPIKE_WIDTH = 0.18F;

    /** The size of the star's round core, as a share of its size. */
    private static final float STAR_CORE = 0.4F;

    /** A blob's radius spans this many sigmas of its gaussian. */
    private static final float BLOB_SIGMAS = 3.0F;

    /** Three floats per vertex (x, y, packed colour); grows by doubling when full. */
    private float[] vertices = new float[2304];
    /**
     * Counts floats, not vertices: it grows by 9 per triangle and is the bound for both appending
     * and writing.
     */
    private int used;

    boolean isEmpty() {
        return used == 0;
    }

    /**
     * Blurs {@code sample}'s ink box, one direction at a time, and lays the product out as a grid.
     *
     * @param whiten how far to mix the colour towards white, in [0,1]
     */
    void letter(GlowLetters.Sample sample, float sigma, float opacity, float whiten) {
        // The sample's scale turns sigma into the same units as its coordinates, so the blur
        // widens with the text.
        float reach = sigma * sample.scale();
        float left = sample.x() - sample.halfWidth();
        float right = sample.x() + sample.halfWidth();
        float top = sample.inkTop();
        float bottom = sample.inkBottom();
        // Each axis gets 13 stops: five outside each edge, both edges and the middle.
        float[] xs = boxStops(left, right, reach);
        float[] ys = boxStops(top, bottom, reach);
        float[] horizontal = new float[xs.length];
        float[] vertical = new float[ys.length];
        // the outermost stops are left at zero, so the glow ends at the hull
        for (int i = 1; i < xs.length - 1; i++) {
            horizontal[i] = blurredBox(xs[i], left, right, reach);
        }
        for (int i = 1; i < ys.length - 1; i++) {
            vertical[i] = blurredBox(ys[i], top, bottom, reach);
        }

        int argb = sample.argb();
        // Alpha is masked off the colour and carried in the strength instead. A whiten of zero
        // keeps the colour exact.
        int rgb = whiten > 0 ? AccentColor.mix(argb & 0x00FFFFFF, 0x00FFFFFF, whiten) : argb & 0x00FFFFFF;
        // For example, alpha 0x80 at opacity 0.5 gives a strength of about 0.25.
        grid(xs, horizontal, ys, vertical, rgb, (argb >>> 24) / 255.0F * opacity);
    }

    /** A soft elliptical source of {@code argb}. */
    void blob(float cx, float cy, float rx, float ry, int argb) {
        if ((argb >>> 24) == 0) {
            return;
        }

        // The radius spans three sigmas, so the outermost stop (3.0 in OUTSIDE) lands exactly on
        // the radius and the blob ends there.
        float[] xs = pointStops(cx, rx / BLOB_SIGMAS);
        float[] ys = pointStops(cy, ry / BLOB_SIGMAS);
        grid(xs, gaussian(xs, cx, rx / BLOB_SIGMAS), ys, gaussian(ys, cy, ry / BLOB_SIGMAS),
            argb & 0x00FFFFFF, (argb >>> 24) / 255.0F);
    }

    /** A soft circle. */
    void blob(float cx, float cy, float radius, int argb) {
        blob(cx, cy, radius, radius, argb);
    }

    /** A star: two elongated gaussians at right angles plus a round core. */
    void star(float cx, float cy, float radius, int argb) {
        blob(cx, cy, radius, radius * SPIKE_WIDTH, argb);
        blob(cx, cy, radius * SPIKE_WIDTH, radius, argb);
        blob(cx, cy, radius * STAR_CORE, argb);
    }

    /** The stops of a box's blur: the edges, the middle, and a fading rim on each side. */
    private static float[] boxStops(float a, float b, float reach) {
        // 5 + 3 + 5 = 13 stops, in ascending order when a <= b and reach >= 0.
        float[] stops = new float[OUTSIDE.length * 2 + 3];
        int i = 0;
        for (float out : OUTSIDE) {
            stops[i++] = a - out * reach;
        }

        stops[i++] = a;
        stops[i++] = (a + b) / 2;
        stops[i++] = b;
        for (int j = OUTSIDE.length - 1; j >= 0; j--) {
            stops[i++] = b + OUTSIDE[j] * reach;
        }
        return stops;
    }

    /** The stops of a point's blur: the point, and a fading rim on each side. */
    private static float[] pointStops(float position, float reach) {
        // 5 + 1 + 5 = 11 stops.
        float[] stops = new float[OUTSIDE.length * 2 + 1];
        int i = 0;
        for (float out : OUTSIDE) {
            stops[i++] = position - out * reach;
        }

        stops[i++] = position;
        for (int j = OUTSIDE.length - 1; j >= 0; j--) {
            stops[i++] = position + OUTSIDE[j] * reach;
        }
        return stops;
    }

    /** A box from {@code a} to {@code b} blurred along one direction by {@code reach}, sampled at {@code x}. */
    private static float blurredBox(float x, float a, float b, float reach) {
        // Half the difference of two erf terms is a box convolved with a gaussian of sigma reach.
        // Deep inside a wide box it nears 1, on an edge about 0.5. Reach must be positive: at
        // zero, a stop on an edge gives 0/0.
        double root = reach * Math.sqrt(2.0);
        return (float) (0.5 * (erf((x - a) / root) - erf((x - b) / root)));
    }

    /** A gaussian sampled at the inner stops; the outermost stay zero. */
    private static float[] gaussian(float[] stops, float position, float sigma) {
        float[] values = new float[stops.length];
        for (int i = 1; i < stops.length - 1; i++) {
            float t = (stops[i] - position) / sigma;
            values[i] = (float) Math.exp(-0.5 * t * t);
        }

        return values;
    }

    /** The error function, by polynomial approximation. */
    private static double erf(double value) {
        // Rational approximation for non-negative inputs; erf is odd, so the sign is put back at
        // the end.
        double t = 1.0 / (1.0 + 0.3275911 * Math.abs(value));
        double y = 1.0 - (((((1.061405429 * t - 1.453152027) * t) + 1.421413741) * t - 0.284496736) * t
            + 0.254829592) * t * Math.exp(-value * value);
        return value >= 0.0 ? y : -y;
    }

    /** Lays the product of the two fields out as two triangles per cell. */
    private void grid(float[] xs, float[] horizontal, float[] ys, float[] vertical, int rgb, float strength) {
        for (int y = 0; y < ys.length - 1; y++) {
            for (int x = 0; x < xs.length - 1; x++) {
                // The two fields are separable, so a corner's alpha is their product times the
                // strength.
                float tl = horizontal[x] * vertical[y] * strength;
                float tr = horizontal[x + 1] * vertical[y] * strength;
                float br = horizontal[x + 1] * vertical[y + 1] * strength;
                float bl = horizontal[x] * vertical[y + 1] * strength;
                // A cell with even one visible corner is kept, so the ramp still runs down to the
                // zero rim.
                if (Math.max(Math.max(tl, tr), Math.max(br, bl)) < FAINTEST) {
                    continue;
                }

                // The rgb top byte is zero, so OR-ing in the alpha byte cannot mix bits.
                int argbTl = alpha(tl) | rgb;
                int argbTr = alpha(tr) | rgb;
                int argbBr = alpha(br) | rgb;
                int argbBl = alpha(bl) | rgb;
                // Each cell is split along its top-left to bottom-right diagonal.
                triangle(xs[x], ys[y], argbTl, xs[x + 1], ys[y], argbTr, xs[x + 1], ys[y + 1], argbBr);
                triangle(xs[x], ys[y], argbTl, xs[x + 1], ys[y + 1], argbBr, xs[x], ys[y + 1], argbBl);
            }
        }
    }

    private static int alpha(float value) {
        // Clamped to 0..255 and moved into the top byte; for example, 0.5 becomes 128 << 24.
        return Math.max(0, Math.min(255, Math.round(value * 255.0F))) << 24;
    }

    private void triangle(float x0, float y0, int c0, float x1, float y1, int c1, float x2, float y2, int c2) {
        // Doubling keeps appends amortised constant; one triangle always fits after growth, since
        // the length is at least 9.
        if (used + 9 > vertices.length) {
            float[] grown = new float[vertices.length * 2];
            System.arraycopy(vertices, 0, grown, 0, used);
            vertices = grown;
        }

        float[] v = vertices;
        int i = used;
        // The packed colour is stored as float bits so that one array holds everything.
        v[i] = x0; v[i + 1] = y0; v[i + 2] = Float.intBitsToFloat(c0);
        v[i + 3] = x1; v[i + 4] = y1; v[i + 5] = Float.intBitsToFloat(c1);
        v[i + 6] = x2; v[i + 7] = y2; v[i + 8] = Float.intBitsToFloat(c2);
        used += 9;
    }

    /**
     * Every triangle is sent twice, the second time with its last two corners swapped, so both
     * windings are present.
     */
    void write(Matrix4f pose, VertexConsumer out) {
        float[] v = vertices;
        for (int i = 0; i < used; i += 9) {
            // Raw bits are needed: floatToIntBits would collapse colours whose bits form a NaN.
            int c0 = Float.floatToRawIntBits(v[i + 2]);
            int c1 = Float.floatToRawIntBits(v[i + 5]);
            int c2 = Float.floatToRawIntBits(v[i + 8]);
            vertex(pose, out, v[i], v[i + 1], c0);
            vertex(pose, out, v[i + 3], v[i + 4], c1);
            vertex(pose, out, v[i + 6], v[i + 7], c2);
            vertex(pose, out, v[i], v[i + 1], c0);
            vertex(pose, out, v[i + 6], v[i + 7], c2);
            vertex(pose, out, v[i + 3], v[i + 4], c1);
        }
    }

    /** Position and colour only. */
    private static void vertex(Matrix4f pose, VertexConsumer out, float x, float y, int argb) {
        out.addVertex(pose, x, y, 0.0F).setColor(argb);
    }
}
