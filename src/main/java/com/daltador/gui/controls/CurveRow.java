/*
 * Edits a four-value cubic Bézier easing curve stored in a shared config field, drawn as a square
 * graph with two handles and a column of preset chips. Curve values become pixels through px and
 * py: x runs 0..1 from left to right, and y runs from 1.5 at the top to -0.5 at the bottom.
 * mouseDown either picks a handle into the dragging state or writes a preset. While dragging is
 * set, mouseDrag calls moveTo, which writes rounded values through curve. mouseUp clears the
 * state. Every read goes through value(), so a bad stored curve shows as fallback.
 */
package com.daltador.gui.controls;

import com.daltador.config.LyricsConfig;
import com.daltador.gui.Canvas;
import com.daltador.gui.MenuSounds;
import com.daltador.i18n.Lang;
import com.daltador.render.effects.Motion;

import java.util.Locale;

import net.minecraft.client.gui.Font;

/**
 * The progress-curve editor: a small square of the easing graph, with two
 * draggable control points, a looping dot running along the curve, and a
 * column of easing presets to the right.
 *
 * <p>Every edit writes the shared {@code float[4]} field.
 */
public final class CurveRow extends Row {

    /** The graph's largest side length. */
    private static final int GRAPH = 84;

    /** Preset chip height and gap. */
    private static final int CHIP_HEIGHT = 12;
    private static final int CHIP_GAP = 3;

    /**
     * Hit margin in pixels: the graph's clickable area reaches this far past each edge, and a
     * press within GRAB + 2 of a handle starts a drag.
     */
    private static final int GRAB = 6;
    private static final long DOT_LOOP_MS = 1400L;

    private static final int CURVE_COLOR = 0xFFF2F2F7;
    private static final int GUIDE = 0x22FFFFFF;
    /**
     * Translucent black laid over the y ranges above 1 and below 0.
     */
    private static final int OVERSHOOT_BAND = 0x30000000;

    /**
     * Parallel to PRESETS, in the same order and length. Each key becomes
     * "daltador.curve.<key>".
     */
    private static final String[] PRESET_KEYS = {"linear", "smooth", "easeIn", "inOut", "back"};
    /**
     * Each row is {x1, y1, x2, y2} for the two control points; "back" sets y1 to 1.5, the very top
     * of the graph's range.
     */
    private static final float[][] PRESETS = {
            {0.00f, 0.00f, 1.00f, 1.00f},
            {0.33f, 1.00f, 0.68f, 1.00f},
            {0.32f, 0.00f, 0.67f, 0.00f},
            {0.65f, 0.00f, 0.35f, 1.00f},
            {0.34f, 1.50f, 0.64f, 1.00f}
    };

    private final Field<float[]> curve;
    /**
     * Used when the stored curve fails validation, as the reset value, and as the baseline for
     * changed().
     */
    private final float[] fallback;

    /** 0 idle, 1 dragging point one, 2 dragging point two. */
    private int dragging;

    public CurveRow(String labelKey, Field<float[]> curve, float[] fallback) {
        super(labelKey);
        this.curve = curve;
        this.fallback = fallback;
    }

    @Override
    public int height(Font font, int width) {
        // Fixed for every width; it has to hold the label band, a graph of at most GRAPH pixels
        // and the chip column (5 × 12 + 4 × 3 = 72).
        return 107;
    }

    private float[] value() {
        return LyricsConfig.validCurve(curve.get(), fallback);
    }

    /** The graph's square, left aligned at the row pad. */
    private static int graphLeft(int x) {
        return x + 4;
    }

    private static int graphTop(int y) {
        return y + HEIGHT + 2;
    }

    private static int graphSize(int width) {
        // Leaves about 70 pixels for the chips, clamped to 40..84: a width of 120 gives 50, 300
        // gives 84 and 80 gives 40.
        return Math.min(GRAPH, Math.max(40, width - 70));
    }

    private static int chipLeft(int x, int width) {
        return graphLeft(x) + graphSize(width) + 6;
    }

    private static float px(int left, int size, float value) {
        // Uses size - 1 so that value 1 lands on the last pixel column inside the square, not on
        // the right edge.
        return left + value * (size - 1);
    }

    private static float py(int top, int size, float value) {
        // Maps the range 1.5..-0.5 over the height. With size 85, value 1 gives top + 21 and value
        // 0 gives top + 42.
        return top + ((1.5f - value) / 2.0f) * (size - 1);
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int mouseX, int mouseY, Theme theme) {
        drawLabel(canvas, x, y, width, theme, mouseX, mouseY);

        final float[] c = value();
        final int left = graphLeft(x);
        final int top = graphTop(y);
        final int size = graphSize(width);
        final int right = left + size;
        final int bottom = top + size;

        canvas.fill(left, top, right, bottom, Theme.BOX);
        final int zeroY = Math.round(py(top, size, 0f));
        final int oneY = Math.round(py(top, size, 1f));
        // The bands outside the 0..1 range are the overshoot zones.
        canvas.fill(left, top, right, oneY, OVERSHOOT_BAND);
        // Starts one row below zeroY so the band does not cover the zero guide line.
        canvas.fill(left, zeroY + 1, right, bottom, OVERSHOOT_BAND);
        for (int i = 1; i < 4; i++) {
            int gx = Math.round(px(left, size, i / 4.0f));
            canvas.fill(gx, top, gx + 1, bottom, GUIDE);
        }
        canvas.fill(left, oneY, right, oneY + 1, GUIDE);
        canvas.fill(left, zeroY, right, zeroY + 1, GUIDE);

        // Dotted linear reference diagonal.
        for (int i = 0; i <= size; i += 3) {
            // Samples every third pixel, which makes the diagonal dotted.
            float t = i / (float) size;
            canvas.fill(Math.round(px(left, size, t)), Math.round(py(top, size, t)),
                    Math.round(px(left, size, t)) + 1, Math.round(py(top, size, t)) + 1, GUIDE);
        }
        canvas.frame(left - 1, top - 1, right + 1, bottom + 1, Theme.BOX_BORDER);

        // Handle guides from each endpoint to its own point.
        line(canvas, px(left, size, 0f), py(top, size, 0f),
                px(left, size, c[0]), py(top, size, c[1]), 0x60000000 | theme.accentSoft());
        line(canvas, px(left, size, 1f), py(top, size, 1f),
                px(left, size, c[2]), py(top, size, c[3]), 0x60000000 | theme.accentSoft());

        // The curve itself, sampled densely.
        final int steps = size * 3;
        int lastX = Math.round(px(left, size, 0f));
        int lastY = Math.round(py(top, size, 0f));
        // Draws three samples per pixel, with x and y each taken from Motion.cubic at the same t.
        // Neighbouring points stay close, so the joined segments read as a smooth curve even where
        // it is steep.
        for (int i = 1; i <= steps; i++) {
            float t = i / (float) steps;
            int cx = Math.round(px(left, size, Motion.cubic(c[0], c[2], t)));
            int cy = Math.round(py(top, size, Motion.cubic(c[1], c[3], t)));
            segment(canvas, lastX, lastY, cx, cy, CURVE_COLOR);
            lastX = cx;
            lastY = cy;
        }

        // A dot running along the curve on a loop.
        long phase = System.currentTimeMillis() % DOT_LOOP_MS;
        // The dot's x is the elapsed fraction itself and only its y comes from Motion.bezier, so
        // it shows the curve's output against linear time.
        float t = phase / (float) DOT_LOOP_MS;
        int dotX = Math.round(px(left, size, t));
        int dotY = Math.round(py(top, size, Motion.bezier(c, t)));
        canvas.fill(dotX - 1, dotY - 1, dotX + 2, dotY + 2, theme.accent());

        // Hover lighting is off during a drag, so only the dragged handle stays lit. Otherwise the
        // handle nearest the cursor is lit.
        boolean inGraph = dragging == 0 && inside(mouseX, mouseY, left - GRAB, top - GRAB, right + GRAB, bottom + GRAB);
        handle(canvas, px(left, size, c[0]), py(top, size, c[1]), theme, dragging == 1
                || (inGraph && nearest(mouseX, mouseY, c, left, top, size) == 1));
        handle(canvas, px(left, size, c[2]), py(top, size, c[3]), theme, dragging == 2
                || (inGraph && nearest(mouseX, mouseY, c, left, top, size) == 2));

        // Show the dragged point's values as editing feedback.
        if (dragging != 0) {
            // dragging 1 selects c[0], c[1] and dragging 2 selects c[2], c[3]; moveTo and
            // mouseDown use the same mapping.
            final int i = (dragging - 1) * 2;
            // Locale.ROOT always prints a dot as the decimal separator.
            String label = String.format(Locale.ROOT, "%.2f, %.2f", c[i], c[i + 1]);
            canvas.text(label, left + 2, top + 2, Theme.MUTED, false);
        }

        // Preset column.
        final int chipX = chipLeft(x, width);
        final int chipRight = x + width - 3;
        for (int i = 0; i < PRESETS.length; i++) {
            int chipY = top + i * (CHIP_HEIGHT + CHIP_GAP);
            // A chip shows as active when the curve matches its preset within same()'s tolerance,
            // so rounded drag values can still match.
            boolean active = same(c, PRESETS[i]);
            boolean chipHover = inside(mouseX, mouseY, chipX, chipY, chipRight, chipY + CHIP_HEIGHT);
            canvas.fill(chipX, chipY, chipRight, chipY + CHIP_HEIGHT,
                    active ? theme.accentSoft() : (chipHover ? Theme.HOVER_STRONG : Theme.BOX));
            canvas.frame(chipX, chipY, chipRight, chipY + CHIP_HEIGHT,
                    active ? theme.accent() : Theme.BOX_BORDER);
            String name = canvas.fit(Lang.tr("daltador.curve." + PRESET_KEYS[i]),
                    chipRight - chipX - 6);
            canvas.text(name, chipX + 3, chipY + 2,
                    active ? Theme.TEXT_BRIGHT : Theme.TEXT, false);
        }
    }

    private void handle(Canvas canvas, float hx, float hy, Theme theme, boolean lit) {
        int x = Math.round(hx);
        int y = Math.round(hy);
        // A 7×7 black square is drawn under a 5×5 fill, which leaves a one-pixel outline.
        canvas.fill(x - 3, y - 3, x + 4, y + 4, 0xFF000000);
        canvas.fill(x - 2, y - 2, x + 3, y + 3, lit ? theme.accent() : CURVE_COLOR);
    }

    /** A straight line of single pixels for the handle guides. */
    private static void line(Canvas canvas, float x1, float y1, float x2, float y2, int argb) {
        // Takes one step per pixel along the longer axis so the dots touch. The minimum of 1
        // avoids dividing by zero when the endpoints round to the same point.
        int steps = Math.max(1, Math.round(Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1))));
        for (int i = 0; i <= steps; i++) {
            float t = i / (float) steps;
            int x = Math.round(x1 + (x2 - x1) * t);
            int y = Math.round(y1 + (y2 - y1) * t);
            canvas.fill(x, y, x + 1, y + 1, argb);
        }
    }

    /** One curve segment; vertical segments fill their column instead. */
    private static void segment(Canvas canvas, int x1, int y1, int x2, int y2, int argb) {
        if (x1 == x2) {
            canvas.fill(x2, Math.min(y1, y2), x2 + 1, Math.max(y1, y2) + 1, argb);
        } else {
            line(canvas, x1, y1, x2, y2, argb);
        }
    }

    private int nearest(double mouseX, double mouseY, float[] c, int left, int top, int size) {
        double d1 = distance(mouseX, mouseY, px(left, size, c[0]), py(top, size, c[1]));
        double d2 = distance(mouseX, mouseY, px(left, size, c[2]), py(top, size, c[3]));
        // Ties go to point one.
        return d1 <= d2 ? 1 : 2;
    }

    private static double distance(double x1, double y1, double x2, double y2) {
        return Math.hypot(x1 - x2, y1 - y2);
    }

    private static boolean same(float[] a, float[] b) {
        for (int i = 0; i < 4; i++) {
            // 0.005 is half of the 0.01 step that moveTo rounds to.
            if (Math.abs(a[i] - b[i]) > 0.005f) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean mouseDown(double mouseX, double mouseY, int button, int x, int y, int width) {
        if (button != 0) {
            return false;
        }
        final int left = graphLeft(x);
        final int top = graphTop(y);
        final int size = graphSize(width);
        final float[] c = value();

        if (inside(mouseX, mouseY, left - GRAB, top - GRAB, left + size + GRAB, top + size + GRAB)) {
            int near = nearest(mouseX, mouseY, c, left, top, size);
            int i = (near - 1) * 2;
            // Grabbing empty graph space does nothing — points are handles.
            if (distance(mouseX, mouseY, px(left, size, c[i]), py(top, size, c[i + 1])) > GRAB + 2) {
                return false;
            }
            dragging = near;
            return true;
        }

        final int chipX = chipLeft(x, width);
        for (int i = 0; i < PRESETS.length; i++) {
            int chipY = top + i * (CHIP_HEIGHT + CHIP_GAP);
            if (inside(mouseX, mouseY, chipX, chipY, x + width - 3, chipY + CHIP_HEIGHT)) {
                // Passes a copy so the shared PRESETS row is never handed to the field's setter.
                curve.set(PRESETS[i].clone());
                MenuSounds.click();
                return true;
            }
        }
        return false;
    }

    @Override
    public void mouseDrag(double mouseX, double mouseY, int x, int y, int width) {
        if (dragging != 0) {
            moveTo(mouseX, mouseY, x, y, width);
        }
    }

    @Override
    public void mouseUp() {
        dragging = 0;
    }

    private void moveTo(double mouseX, double mouseY, int x, int y, int width) {
        final int left = graphLeft(x);
        final int top = graphTop(y);
        final int size = graphSize(width);
        // Inverts px. With size 85, a cursor at left + 42 gives 0.5.
        float nx = clamp((float) ((mouseX - left) / (size - 1)), 0f, 1f);
        // Values are rounded to two decimals.
        float ny = 1.5f - (float) ((mouseY - top) / (size - 1)) * 2.0f;
        ny = clamp(ny, -0.5f, 1.5f);
        nx = Math.round(nx * 100.0f) / 100.0f;
        ny = Math.round(ny * 100.0f) / 100.0f;
        // Copies the live array so the stored curve is replaced through set() rather than changed
        // in place.
        final float[] c = value().clone();
        final int i = (dragging - 1) * 2;
        // Writes and ticks only when the rounded value moves, so cursor motion within one 0.01
        // step makes no sound.
        if (c[i] != nx || c[i + 1] != ny) {
            c[i] = nx;
            c[i + 1] = ny;
            curve.set(c);
            MenuSounds.tick();
        }
    }

    private static float clamp(float value, float lo, float hi) {
        return Math.max(lo, Math.min(hi, value));
    }

    @Override
    public boolean changed(LyricsConfig defaults) {
        // Compares with fallback; the defaults argument is not read.
        return !same(value(), fallback);
    }

    @Override
    public void reset(LyricsConfig defaults) {
        // Stores a copy of fallback, so later edits never change fallback itself.
        curve.set(fallback.clone());
    }
}
