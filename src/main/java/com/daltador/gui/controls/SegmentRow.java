package com.daltador.gui.controls;

import com.daltador.config.LyricsConfig;
import com.daltador.gui.Canvas;
import com.daltador.gui.MenuSounds;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;

/**
 * Picks one of a fixed set of values, for settings with a few named choices.
 *
 * Clicking a segment box selects its value; clicking elsewhere on the row advances to the next
 * one. When the boxes no longer fit beside the label they wrap onto their own lines, and the
 * row grows to fit them.
 *
 * Values are drawn through {@link #label}, so a segment spells whatever the player sees without
 * ever reading like an identifier.
 */
public final class SegmentRow extends Row {
    private static final int BOX_HEIGHT = 13;
    private static final int PAD = 6;
    /** Room kept for the label before the segment boxes are moved below it. */
    private static final int MIN_LABEL_ROOM = 60;
    /** Vertical space between wrapped segment lines, in pixels. */
    private static final int LINE_GAP = 1;

    private final Field<String> field;
    private final String[] values;
    private final Function<String, String> label;

    public SegmentRow(String labelKey, Field<String> field, String[] values,
                       Function<String, String> label) {
        super(labelKey);
        this.field = field;
        this.values = values;
        this.label = label;
    }

    private int selected() {
        String current = field.get();
        for (int i = 0; i < values.length; i++) {
            // Matching ignores case. A null or unknown stored value shows the first segment as
            // selected.
            if (values[i].equalsIgnoreCase(current)) return i;
        }
        return 0;
    }

    /** Each segment's own box width, sized to its translated label. */
    private int[] widths(Font font) {
        int[] boxes = new int[values.length];
        for (int i = 0; i < boxes.length; i++) {
            // Each box is its label width plus 6 px of padding on each side.
            boxes[i] = font.width(label.apply(values[i])) + PAD * 2;
        }
        return boxes;
    }

    private static int sum(int[] widths) {
        int total = 0;
        for (int w : widths) total += w;
        return total;
    }

    /** The boxes stack instead of sharing the label's row when they cannot both have room. */
    private boolean stacked(int[] boxWidths, int width) {
        // For example, three 40 px boxes in a 170 px row give 120 + 60 = 180, which is more than
        // 170, so the boxes stack.
        return sum(boxWidths) + MIN_LABEL_ROOM > width;
    }

    /** Positions each segment's box as {x, y, width}, relative to the row. */
    private int[][] boxes(Font font, int width) {
        int[] boxWidths = widths(font);
        int[][] boxes = new int[boxWidths.length][];

        if (!stacked(boxWidths, width)) {
            // One line, right-aligned beside the label.
            int x = width - 2 - sum(boxWidths);
            for (int i = 0; i < boxWidths.length; i++) {
                boxes[i] = new int[] { x, 2, boxWidths[i] };
                x += boxWidths[i];
            }
            return boxes;
        }

        // The label takes the first line; the boxes wrap on the lines below it.
        int room = width - PAD;
        // The first wrapped line starts 16 px down, below the label.
        int y = 16;
        int last;
        for (int first = 0; first < boxWidths.length; first = last + 1) {
            last = first;
            // A box wider than a whole line is clipped to the line and placed on it alone, so the
            // loop always moves forward.
            int used = Math.min(boxWidths[first], room);
            while (last + 1 < boxWidths.length && used + boxWidths[last + 1] <= room) {
                last++;
                used += boxWidths[last];
            }
            // Spread the line's spare pixels over its boxes instead of leaving it ragged.
            int count = last - first + 1;
            int spare = room - used;
            int x = 3;
            for (int i = first; i <= last; i++) {
                // The leftover is split as evenly as possible, with the remainder going to the
                // first boxes. A spare of 7 over 3 boxes gives 3, 2 and 2.
                int stretch = spare / count + (i - first < spare % count ? 1 : 0);
                int w = Math.min(boxWidths[i], room) + stretch;
                boxes[i] = new int[] { x, y, w };
                x += w;
            }
            y += BOX_HEIGHT + LINE_GAP;
        }
        return boxes;
    }

    @Override
    public int height(Font font, int width) {
        int[][] boxes = boxes(font, width);
        // Values must not be empty. One unstacked line ends at 2 + 13 = 15, so the row keeps its
        // 17 px. One wrapped line ends at 16 + 13 = 29, so the row grows to 31.
        int bottom = boxes[boxes.length - 1][1] + BOX_HEIGHT;
        return bottom > HEIGHT ? bottom + 2 : HEIGHT;
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int mouseX, int mouseY, Theme t) {
        int[][] boxes = boxes(canvas.font(), width);
        boolean stacked = stacked(widths(canvas.font()), width);
        // On its own line the label may use the whole width; beside the boxes it must stop short.
        int labelRoom = stacked ? width - PAD : boxes[0][0] - GAP;
        drawLabel(canvas, x, y, labelRoom, t, mouseX, mouseY);

        int selected = selected();
        int lineStart = 0;
        for (int i = 0; i < boxes.length; i++) {
            int boxX = x + boxes[i][0];
            int boxY = y + boxes[i][1];
            int boxW = boxes[i][2];
            boolean on = i == selected;
            boolean hover = inside(mouseX, mouseY, boxX, boxY, boxX + boxW, boxY + BOX_HEIGHT);

            int bg = on ? t.accent() : hover ? Theme.HOVER_STRONG : Theme.BOX;
            canvas.fill(boxX, boxY, boxX + boxW, boxY + BOX_HEIGHT, bg);
            int fg = on ? Theme.ON_ACCENT : Theme.TEXT;
            canvas.textCentered(canvas.fit(label.apply(values[i]), boxW - 4),
                    boxX + boxW / 2, boxY + 3, fg);

            // Outline each wrapped line as one unit.
            boolean lineEnds = i + 1 == boxes.length || boxes[i + 1][1] != boxes[i][1];
            if (lineEnds) {
                int left = x + boxes[lineStart][0];
                int right = boxX + boxW;
                canvas.frame(left, boxY, right, boxY + BOX_HEIGHT, Theme.BOX_BORDER);
                lineStart = i + 1;
            }
        }
    }

    @Override
    public boolean mouseDown(double mouseX, double mouseY, int button, int x, int y, int width) {
        if (button != 0) return false;
        // There is no canvas here, so the client font is used. It must measure the same as the
        // canvas font, or hits land off the drawn boxes.
        int[][] boxes = boxes(Minecraft.getInstance().font, width);
        for (int i = 0; i < boxes.length; i++) {
            int boxX = x + boxes[i][0];
            int boxY = y + boxes[i][1];
            if (mouseX >= boxX && mouseX < boxX + boxes[i][2]
                    && mouseY >= boxY && mouseY < boxY + BOX_HEIGHT) {
                choose(i);
                return true;
            }
        }
        // A click elsewhere on the row advances one step, and wraps around the end.
        choose((selected() + 1) % values.length);
        return true;
    }

    private void choose(int index) {
        // Picking the segment that is already selected writes nothing and plays no sound.
        if (index == selected()) return;
        field.set(values[index]);
        MenuSounds.click();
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
