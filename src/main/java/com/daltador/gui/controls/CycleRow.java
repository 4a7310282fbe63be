package com.daltador.gui.controls;

import com.daltador.config.LyricsConfig;
import com.daltador.gui.Canvas;
import com.daltador.gui.Icons;
import com.daltador.gui.MenuSounds;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;

/**
 * A small value cycler: {@code ◀ Label ▶}. A left click on the left stepper
 * goes back, any other left click advances; a right click goes back. The
 * shared widget for ordered enumerations (display mode, letter direction,
 * ...).
 *
 * <p>The box is as wide as the widest value needs, so a short list does
 * not stretch into a button spanning the row.
 */
public final class CycleRow extends Row {

    /** The cycler box's minimum width and its height. */
    public static final int BOX_WIDTH = 89;
    public static final int BOX_HEIGHT = 13;

    /** The arrow columns' width; the rest of the box is the value. */
    private static final int ARROW = 12;
    /**
     * The box stops growing at width - 60. BOX_WIDTH still wins when it is larger.
     */
    private static final int MIN_LABEL_ROOM = 60;

    private final Field<String> field;
    private final String[] values;
    private final Function<String, String> label;

    public CycleRow(String labelKey, Field<String> field, String[] values,
            Function<String, String> label) {
        super(labelKey);
        this.field = field;
        this.values = values;
        this.label = label;
    }

    private int index() {
        final String current = field.get();
        for (int i = 0; i < values.length; i++) {
            // Case-insensitive. An unknown value shows as the first entry, and steps count from
            // there.
            if (values[i].equalsIgnoreCase(current)) {
                return i;
            }
        }
        return 0;
    }

    private int boxWidth(Font font, int width) {
        int widest = 0;
        for (String value : values) {
            widest = Math.max(widest, font.width(label.apply(value)));
        }
        // For a widest label of 100 px: 100 + 24 + 6 = 130. In a 300 px row, min(240, 130) = 130
        // and max(89, 130) = 130.
        return Math.max(BOX_WIDTH, Math.min(width - MIN_LABEL_ROOM, widest + 2 * ARROW + 6));
    }

    private void step(int by) {
        final int n = values.length;
        // The double modulo wraps negative steps. With n = 5, index 0 and by = -1 give 4. values
        // must be non-empty, since n is the divisor.
        field.set(values[((index() + by) % n + n) % n]);
        MenuSounds.click();
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int mouseX, int mouseY, Theme theme) {
        final int boxWidth = boxWidth(canvas.font(), width);
        // Right-aligned 2 px from the row edge.
        final int boxX = x + width - 2 - boxWidth;
        final int boxY = y + 2;
        final int labelRight = boxX - 8;

        drawLabel(canvas, x, y, labelRight - x, theme, mouseX, mouseY);

        canvas.fill(boxX, boxY, boxX + boxWidth, boxY + BOX_HEIGHT, Theme.BOX);
        canvas.frame(boxX, boxY, boxX + boxWidth, boxY + BOX_HEIGHT, Theme.BOX_BORDER);

        final boolean leftHot = inside(mouseX, mouseY, boxX, boxY, boxX + ARROW, boxY + BOX_HEIGHT);
        final boolean rightHot = inside(mouseX, mouseY, boxX + boxWidth - ARROW, boxY, boxX + boxWidth, boxY + BOX_HEIGHT);
        if (leftHot) {
            canvas.fill(boxX + 1, boxY + 1, boxX + ARROW, boxY + BOX_HEIGHT - 1, Theme.HOVER_STRONG);
        }
        if (rightHot) {
            canvas.fill(boxX + boxWidth - ARROW, boxY + 1, boxX + boxWidth - 1, boxY + BOX_HEIGHT - 1, Theme.HOVER_STRONG);
        }
        canvas.icon(Icons.CHEVRON_LEFT, boxX + 4,
                boxY + 4, leftHot ? theme.accent() : Theme.MUTED);
        canvas.icon(Icons.CHEVRON_RIGHT, boxX + boxWidth - 7,
                boxY + 4, rightHot ? theme.accent() : Theme.MUTED);

        // Fitted to the space between the two arrow columns.
        String value = canvas.fit(label.apply(values[index()]), boxWidth - 2 * ARROW - 4);
        canvas.textCentered(value, boxX + boxWidth / 2,
                boxY + 3, Theme.TEXT_BRIGHT);
    }

    @Override
    public boolean mouseDown(double mouseX, double mouseY, int button, int x, int y, int width) {
        // Recomputed with the client font, so it must match the font draw uses.
        final int boxX = x + width - 2 - boxWidth(Minecraft.getInstance().font, width);
        // A right click anywhere steps back, and is checked before the left-button test.
        if (button == 1) {
            step(-1);
            return true;
        }
        if (button != 0) {
            return false;
        }
        // Only the left arrow column goes back. Anywhere else, including the label, advances.
        step(mouseX >= boxX && mouseX < boxX + ARROW ? -1 : 1);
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
