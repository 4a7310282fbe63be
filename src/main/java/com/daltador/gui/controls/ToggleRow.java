/*
 * Draws an on/off switch for a boolean field at the row's right edge, with the translated On or
 * Off word just left of it and the label in the remaining room. The whole row is the click target:
 * a left press flips the field and plays the toggle sound for the new state. changed and reset
 * defer to the field, compared against the given defaults.
 */
package com.daltador.gui.controls;

import com.daltador.config.LyricsConfig;
import com.daltador.gui.Canvas;
import com.daltador.gui.MenuSounds;
import com.daltador.i18n.Lang;

/** A row with an on/off switch exposing a {@code boolean} field. */
public final class ToggleRow extends Row {
    private static final int TRACK_WIDTH = 20;
    private static final int TRACK_HEIGHT = 10;
    private static final int KNOB = TRACK_HEIGHT - 2;
    private static final int VALUE_WIDTH = 40;

    private final Field<Boolean> field;

    public ToggleRow(String labelKey, Field<Boolean> field) {
        super(labelKey);
        this.field = field;
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int mouseX, int mouseY, Theme t) {
        boolean on = field.get();
        int trackX = x + width - 2 - TRACK_WIDTH;
        int trackY = y + 3;

        String onText = Lang.tr("daltador.value.on");
        String offText = Lang.tr("daltador.value.off");
        // The word column is sized to the wider of the two words plus 5 px, capped at 40, so the
        // label's room stays the same when the state flips.
        int valueWidth = Math.min(VALUE_WIDTH, Math.max(canvas.width(onText), canvas.width(offText)) + 5);

        drawLabel(canvas, x, y, trackX - valueWidth - GAP - x, t, mouseX, mouseY);

        String stateLabel = on ? onText : offText;
        canvas.textRight(stateLabel, trackX - 5, y + TEXT_Y, on ? t.accent() : Theme.MUTED);

        boolean hover = inside(mouseX, mouseY, x, y, x + width, y + HEIGHT);
        int track = on ? t.accent() : hover ? 0x3DFFFFFF : Theme.TRACK;
        canvas.fill(trackX, trackY, trackX + TRACK_WIDTH, trackY + TRACK_HEIGHT, track);
        // The knob sits 1 px inside either end: with a 20 px track and an 8 px knob it starts at
        // trackX + 11 when on and trackX + 1 when off.
        int knobX = on ? trackX + TRACK_WIDTH - 1 - KNOB : trackX + 1;
        canvas.fill(knobX, trackY + 1, knobX + KNOB, trackY + 1 + KNOB,
                on ? Theme.ON_ACCENT : hover ? Theme.TEXT : Theme.KNOB_OFF);
    }

    /** The whole row is the button, as in a platform toggle. */
    @Override
    public boolean mouseDown(double mouseX, double mouseY, int button, int x, int y, int width) {
        if (button != 0) return false;
        // The new state is read, negated and written back in one step, with no check of where on
        // the row the press landed.
        boolean on = !field.get();
        field.set(on);
        MenuSounds.toggle(on);
        return true;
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
