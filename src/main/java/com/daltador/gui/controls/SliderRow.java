package com.daltador.gui.controls;

import com.daltador.config.LyricsConfig;
import com.daltador.gui.Canvas;
import com.daltador.gui.MenuSounds;

import java.util.function.DoubleFunction;

/** A drag slider exposing a {@code double} field, with its formatted value on the right. */
public final class SliderRow extends Row {
    /** Track width and the widest the value column may get, in pixels. */
    private static final int TRACK_WIDTH = 46;
    private static final int VALUE_WIDTH = 46;
    /** Extra pixels either side of the track that still grab it. */
    private static final int GRAB = 3;

    private final Field<Double> field;
    private final double min;
    private final double max;
    private final double step;
    private final DoubleFunction<String> format;
    /** Non-linear mapping between the slider position and the stored value. */
    private boolean curved;
    private boolean dragging;

    public SliderRow(String labelKey, Field<Double> field, double min, double max, double step,
            DoubleFunction<String> format) {
        super(labelKey);
        this.field = field;
        this.min = min;
        this.max = max;
        this.step = step;
        this.format = format;
    }

    /**
     * Maps the slider position to the stored value through a quadratic, so small values
     * take most of the track and large ones still fit at both ends.
     *
     * Takes effect only for a range symmetric about zero.
     */
    public SliderRow curved() {
        // Only a range with min equal to -max turns the curve on. A curve was requested on -10..10
        // takes effect, while one on 0..10 stays linear.
        this.curved = Math.abs(min + max) < 1e-9;
        return this;
    }

    /** Where this value sits on the track, from 0 to 1. */
    private double shareOf(double value) {
        value = Math.max(min, Math.min(max, value));
        if (!curved) return (value - min) / (max - min);
        // sqrt gives small values most of the track.
        double side = Math.signum(value) * Math.sqrt(Math.abs(value) / max);
        return (side + 1) / 2.0;
    }

    /** Inverse of {@link #shareOf}. */
    private double valueAt(double share) {
        if (!curved) return min + share * (max - min);
        double side = share * 2 - 1;
        // Share 0.75 gives side 0.5, and 10 * 0.5 * 0.5 = 2.5, the value shareOf started from.
        return max * side * Math.abs(side);
    }
    /** Right-aligned value readout, fitted to the widest value the slider can show. */
    private int valueWidth = VALUE_WIDTH;
    private String measuredFor;

    private int trackX(int x, int width) {
        // Laid out from the right: a 2 px margin, the value column, a 6 px gap, then the 46 px
        // track.
        return x + width - 2 - valueWidth - 6 - TRACK_WIDTH;
    }

    /** Pixel x of a position on the track, for placing explicit events at it. */
    public double trackPoint(int x, int width, double share) {
        return trackX(x, width) + TRACK_WIDTH * share;
    }

    /** Measures the value column against the slider's range, again only when the formatted ends change. */
    private void measure(Canvas canvas) {
        String key = format.apply(min) + "|" + format.apply(max);
        // The steps are measured again only when the formatted min or max changes.
        if (key.equals(measuredFor)) return;
        int widest = 0;
        // A range of 0..1 with step 0.05 gives 20 steps, so 21 values are measured. The step must
        // be positive.
        int steps = (int) Math.round((max - min) / step);
        for (int i = 0; i <= steps; i++) {
            widest = Math.max(widest, canvas.width(format.apply(min + i * step)));
        }
        // The width is the widest value plus 2, kept between 16 and 46 px.
        valueWidth = Math.max(VALUE_WIDTH - 30, Math.min(VALUE_WIDTH, widest + 2));
        measuredFor = key;
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int mouseX, int mouseY, Theme t) {
        double value = field.get();
        measure(canvas);
        int trackX = trackX(x, width);
        int centerY = y + 8;

        drawLabel(canvas, x, y, trackX - GAP - x, t, mouseX, mouseY);

        float share = (float) shareOf(value);
        int fillX = trackX + Math.round(TRACK_WIDTH * share);

        canvas.fill(trackX, centerY - 1, trackX + TRACK_WIDTH, centerY + 1, Theme.TRACK);
        canvas.fill(trackX, centerY - 1, fillX, centerY + 1, t.accent());

        boolean hot = dragging || inside(mouseX, mouseY, trackX - GRAB, y, trackX + TRACK_WIDTH + GRAB, y + HEIGHT);
        int knobX = fillX - 2;
        // The accent halo marks the hovered slider against the flat grey of the rest.
        if (hot) canvas.fill(knobX - 1, centerY - 5, knobX + 5, centerY + 5, t.accent());
        canvas.fill(knobX, centerY - 4, knobX + 4, centerY + 4, Theme.KNOB);

        String readout = canvas.fit(format.apply(value), valueWidth);
        canvas.textRight(readout, x + width - 2, y + TEXT_Y, dragging ? t.accent() : Theme.TEXT);
    }

    @Override
    public boolean mouseDown(double mouseX, double mouseY, int button, int x, int y, int width) {
        int trackX = trackX(x, width);
        // The track grabs presses up to 3 px beyond each end. Height is not checked here.
        if (button != 0 || mouseX < trackX - GRAB || mouseX > trackX + TRACK_WIDTH + GRAB) return false;
        dragging = true;
        setFrom(mouseX, trackX);
        return true;
    }

    @Override
    public void mouseDrag(double mouseX, double mouseY, int x, int y, int width) {
        if (dragging) setFrom(mouseX, trackX(x, width));
    }

    @Override
    public void mouseUp() {
        dragging = false;
    }

    private void setFrom(double mouseX, int trackX) {
        double share = Math.max(0, Math.min(1, (mouseX - trackX) / TRACK_WIDTH));
        set(valueAt(share));
    }

    private void set(double raw) {
        // Snap to the step, then clamp, so the slider rests on clean values and the config
        // stores numbers people recognize.
        double snapped = min + Math.round((raw - min) / step) * step;
        snapped = Math.max(min, Math.min(max, snapped));
        // Round away the step's floating-point noise (3.1400000000000001).
        snapped = Math.round(snapped * 1000) / 1000.0;
        // The field is written, and the tick plays, only when the snapped value changes. Dragging
        // within one step stays silent.
        if (snapped != field.get()) {
            field.set(snapped);
            MenuSounds.tick();
        }
    }

    @Override
    public boolean changed(LyricsConfig defaults) {
        return !field.isDefault(defaults);
    }

    @Override
    public void reset(LyricsConfig defaults) {
        field.reset(defaults);
    }
}
