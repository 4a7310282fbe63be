package com.daltador.gui.controls;

import com.daltador.config.LyricsConfig;
import com.daltador.gui.Canvas;
import com.daltador.gui.Icons;
import com.daltador.gui.MenuSounds;
import com.daltador.i18n.Lang;

import java.awt.Color;
import java.util.List;
import java.util.Locale;
import java.util.function.IntSupplier;

import net.minecraft.client.gui.Font;

import org.lwjgl.sdl.SDLScancode;

/**
 * A labelled colour: a swatch button that opens a picker.
 *
 * <p>The picker is a cell grid of swatches; choosing {@value #CUSTOM} adds a
 * saturation/brightness square with a hue bar and a hex box for typed values.
 *
 * <p>One row backs both kinds of value:
 * <ul>
 *   <li>a field of swatch names plus {@value #CUSTOM}, which is what reveals
 *       the manual controls; and</li>
 *   <li>a plain integer ({@link #plain}).</li>
 * </ul>
 */
public final class ColorRow extends Row {

    /** The pseudo-swatch that reveals the manual controls. */
    public static final String CUSTOM = "CUSTOM";

    /** A colour choice the picker offers. */
    public record Swatch(String id, String nameKey, IntSupplier rgb, int[] stripes) {
        /** A solid colour. */
        public static Swatch solid(String id, String nameKey, IntSupplier rgb) {
            // Null stripes mark a solid swatch; only solid swatches can match a plain row's
            // colour.
            return new Swatch(id, nameKey, rgb, null);
        }
    }

    private static final int COLUMNS = 7;
    private static final int CELL_HEIGHT = 11;
    private static final int CELL_GAP = 3;
    private static final int HEX_ROW = 17;
    private static final int HEX_WIDTH = 52;

    /** The picker: saturation/brightness square on the left, hue bar on the right. */
    private static final int PICKER_HEIGHT = 48;
    private static final int PICKER_GAP = 5;
    private static final int HUE_WIDTH = 10;

    /**
     * Must not be empty: current() falls back to the first entry.
     */
    private final List<Swatch> swatches;

    /** Names which swatch is chosen; null for a plain row. */
    private final Field<String> mode;
    /** The literal colour a named mode resolves to, or the value itself for a plain row. */
    private final Field<Integer> color;

    private boolean open;
    /** {@link #CUSTOM} was picked on a plain row. */
    private boolean customChosen;
    /** Whether the hex box takes typing. */
    private boolean hexFocused;

    /** The digits typed into the hex box. */
    private String hexText = "";

    /**
     * The picker's position, kept from {@link #sync()} to {@link #applyPicked()}.
     * The hue is kept when the colour has none of its own.
     */
    private float hue;
    private float saturation;
    private float brightness;

    /** The colour the sliders last matched. */
    private int syncedRgb = -1;

    /** What a drag is reaching for: {@code 0} nothing, {@code 1} the square, {@code 2} the hue bar. */
    private int dragging;

    private ColorRow(String labelKey, List<Swatch> swatches, Field<String> mode, Field<Integer> color) {
        super(labelKey);
        this.swatches = swatches;
        this.mode = mode;
        this.color = color;
    }

    /** A colour chosen by name, optionally by typing. */
    public static ColorRow named(String labelKey, Field<String> mode, Field<Integer> custom,
            List<Swatch> swatches) {
        return new ColorRow(labelKey, swatches, mode, custom);
    }

    /** A colour that is just a colour. */
    public static ColorRow plain(String labelKey, Field<Integer> color, List<Swatch> swatches) {
        return new ColorRow(labelKey, swatches, null, color);
    }

    /** Which swatch is chosen -- by name, or {@link #CUSTOM}. */
    private String selected() {
        // Upper-cased with the root locale, so swatch ids must be upper case to match.
        if (mode != null) return mode.get().toUpperCase(Locale.ROOT);
        if (customChosen) return CUSTOM;
        // Alpha is ignored. The first solid, non-CUSTOM swatch with the same RGB wins; striped
        // swatches never match, and no match reads as CUSTOM.
        int rgb = color.get() & 0xFFFFFF;
        for (Swatch swatch : swatches) {
            if (!CUSTOM.equals(swatch.id()) && swatch.stripes() == null
                    && (swatch.rgb().getAsInt() & 0xFFFFFF) == rgb) {
                return swatch.id();
            }
        }
        return CUSTOM;
    }

    private Swatch current() {
        String id = selected();
        for (Swatch swatch : swatches) {
            if (swatch.id().equals(id)) return swatch;
        }
        // A mode naming no swatch shows the first one.
        return swatches.get(0);
    }

    private void pick(Swatch swatch) {
        if (mode != null) {
            mode.set(swatch.id());
        } else if (CUSTOM.equals(swatch.id())) {
            // Only a flag on a plain row: the colour stays, so the picker opens on it.
            customChosen = true;
        } else {
            customChosen = false;
            color.set(swatch.rgb().getAsInt() & 0xFFFFFF);
        }
        // Any swatch but CUSTOM drops the hex box's focus.
        if (!CUSTOM.equals(swatch.id())) blur();
    }

    private boolean showHex() {
        return open && CUSTOM.equals(selected());
    }

    private int gridRows() {
        // Ceiling division: 15 swatches in 7 columns take 3 rows.
        return (swatches.size() + COLUMNS - 1) / COLUMNS;
    }

    @Override
    public int height(Font font, int width) {
        if (!open) return HEIGHT;
        // With 15 swatches, open is 17 + 3 * 14 + 3 = 62, and the picker adds 48 + 5 + 17 for 132.
        return HEIGHT + gridRows() * (CELL_HEIGHT + CELL_GAP) + CELL_GAP
                + (showHex() ? PICKER_HEIGHT + PICKER_GAP + HEX_ROW : 0);
    }

    private int pickerTop(int y) {
        return y + HEIGHT + gridRows() * (CELL_HEIGHT + CELL_GAP) + CELL_GAP;
    }

    /** Right edge of the saturation/brightness square, leaving room for the hue bar. */
    private static int squareRight(int x, int width) {
        return x + width - HUE_WIDTH - 8;
    }

    /** Pull the sliders out of the colour -- but only when the colour changed under us. */
    private void sync() {
        int rgb = color.get() & 0xFFFFFF;
        // The starting -1 matches no masked colour, so the first call always syncs. Skipping
        // during a drag keeps the sliders from snapping to the rounded RGB they just produced.
        if (rgb == syncedRgb || dragging != 0) return;
        float[] hsb = Color.RGBtoHSB(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, null);
        // Hue is meaningless without saturation or brightness; keep the one we had.
        if (hsb[1] > 0.01F && hsb[2] > 0.01F) hue = hsb[0];
        saturation = hsb[1];
        brightness = hsb[2];
        syncedRgb = rgb;
    }

    /** Turn the sliders into a colour. */
    private void applyPicked() {
        int rgb = Color.HSBtoRGB(hue, saturation, brightness) & 0xFFFFFF;
        // Rounding often lands on the same colour; then nothing is set and no tick plays.
        if (rgb == syncedRgb) return;
        syncedRgb = rgb;
        color.set(rgb);
        MenuSounds.tick();
    }

    /** The mouse, in picker space -- clamped, so a drag may leave the picker. */
    private void pickAt(double mouseX, double mouseY, int x, int y, int width) {
        int top = pickerTop(y);
        if (dragging == 1) {
            int left = x + 3;
            int right = squareRight(x, width);
            // Max(1, ...) keeps a very narrow square from dividing by zero; dividing by the width
            // less one puts 1.0 on the last column.
            saturation = clamp01((float) ((mouseX - left) / Math.max(1, right - left - 1)));
            // Inverted: the top row is full brightness.
            brightness = 1.0F - clamp01((float) ((mouseY - top) / (PICKER_HEIGHT - 1.0)));
        } else if (dragging == 2) {
            // Zero at the top and one at the bottom; both ends are red.
            hue = clamp01((float) ((mouseY - top) / (PICKER_HEIGHT - 1.0)));
        }
        applyPicked();
    }

    private static float clamp01(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    private void drawPicker(Canvas canvas, int x, int y, int width) {
        sync();
        int top = pickerTop(y);
        int bottom = top + PICKER_HEIGHT;

        int left = x + 3;
        int right = squareRight(x, width);
        for (int column = left; column < right; column++) {
            float s = (float) (column - left) / Math.max(1, right - left - 1);
            // Each column runs from full brightness at the top down to black.
            int full = 0xFF000000 | (Color.HSBtoRGB(hue, s, 1.0F) & 0xFFFFFF);
            canvas.gradient(column, top, column + 1, bottom, full, 0xFF000000);
        }
        canvas.frame(left - 1, top - 1, right + 1, bottom + 1, Theme.BOX_BORDER);

        // The mark: a white ring inside a black one.
        int markX = left + Math.round(saturation * (right - left - 1));
        int markY = top + Math.round((1.0F - brightness) * (PICKER_HEIGHT - 1));
        canvas.frame(markX - 2, markY - 2, markX + 3, markY + 3, 0xFF000000);
        canvas.frame(markX - 1, markY - 1, markX + 2, markY + 2, 0xFFFFFFFF);

        // Hue, as six gradient bands.
        int barLeft = x + width - HUE_WIDTH - 3;
        int barRight = barLeft + HUE_WIDTH;
        for (int band = 0; band < 6; band++) {
            // With a height of 48 each band is 8 pixels; integer division spreads any remainder.
            int y1 = top + PICKER_HEIGHT * band / 6;
            int y2 = top + PICKER_HEIGHT * (band + 1) / 6;
            int from = 0xFF000000 | (Color.HSBtoRGB(band / 6.0F, 1.0F, 1.0F) & 0xFFFFFF);
            int to = 0xFF000000 | (Color.HSBtoRGB((band + 1) / 6.0F, 1.0F, 1.0F) & 0xFFFFFF);
            canvas.gradient(barLeft, y1, barRight, y2, from, to);
        }
        canvas.frame(barLeft - 1, top - 1, barRight + 1, bottom + 1, Theme.BOX_BORDER);
        int hueY = top + Math.round(hue * (PICKER_HEIGHT - 1));
        canvas.fill(barLeft - 2, hueY - 1, barRight + 2, hueY + 2, 0xFF000000);
        canvas.fill(barLeft - 1, hueY, barRight + 1, hueY + 1, 0xFFFFFFFF);
    }

    private int cellWidth(int width) {
        // Three pixels of margin each side and six gaps of 3: width 200 gives (200 - 6 - 18) / 7 =
        // 25.
        return (width - 6 - CELL_GAP * (COLUMNS - 1)) / COLUMNS;
    }

    private int cellAt(double mouseX, double mouseY, int x, int y, int width) {
        if (!open) return -1;
        int cell = cellWidth(width);
        for (int i = 0; i < swatches.size(); i++) {
            int cx = x + 3 + (i % COLUMNS) * (cell + CELL_GAP);
            // Must match the layout in draw, or clicks miss the drawn cells.
            int cy = y + HEIGHT + 1 + (i / COLUMNS) * (CELL_HEIGHT + CELL_GAP);
            if (inside(mouseX, mouseY, cx, cy, cx + cell, cy + CELL_HEIGHT)) return i;
        }
        return -1;
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int mouseX, int mouseY, Theme theme) {
        int boxWidth = 89;
        int boxX = x + width - 2 - boxWidth;
        int boxY = y + 2;
        drawLabel(canvas, x, y, boxX - 8 - x, theme, mouseX, mouseY);

        int hovered = cellAt(mouseX, mouseY, x, y, width);
        // Hovering a cell previews it in the box.
        Swatch shown = hovered >= 0 ? swatches.get(hovered) : current();

        boolean boxHover = inside(mouseX, mouseY, boxX, boxY, boxX + boxWidth, boxY + 13);
        canvas.fill(boxX, boxY, boxX + boxWidth, boxY + 13, boxHover ? 0x55000000 : Theme.BOX);
        canvas.frame(boxX, boxY, boxX + boxWidth, boxY + 13, open ? theme.accent() : Theme.BOX_BORDER);
        drawSwatch(canvas, shown, boxX + 3, boxY + 3, boxX + 10, boxY + 10);
        canvas.frame(boxX + 3, boxY + 3, boxX + 10, boxY + 10, 0x40FFFFFF);
        canvas.text(canvas.fit(Lang.tr(shown.nameKey()), boxWidth - 26), boxX + 14, boxY + 3, Theme.TEXT_BRIGHT, false);
        canvas.icon(open ? Icons.CHEVRON_UP : Icons.CHEVRON_DOWN,
                boxX + boxWidth - 9, boxY + 5, Theme.MUTED);

        if (!open) return;

        String selected = selected();
        int cell = cellWidth(width);
        for (int i = 0; i < swatches.size(); i++) {
            Swatch swatch = swatches.get(i);
            int cx = x + 3 + (i % COLUMNS) * (cell + CELL_GAP);
            int cy = y + HEIGHT + 1 + (i / COLUMNS) * (CELL_HEIGHT + CELL_GAP);
            if (swatch.id().equals(selected)) {
                canvas.frame(cx - 2, cy - 2, cx + cell + 2, cy + CELL_HEIGHT + 2, theme.accent());
            } else if (i == hovered) {
                canvas.frame(cx - 1, cy - 1, cx + cell + 1, cy + CELL_HEIGHT + 1, 0x80FFFFFF);
            }
            drawSwatch(canvas, swatch, cx, cy, cx + cell, cy + CELL_HEIGHT);
            if (CUSTOM.equals(swatch.id())) {
                canvas.textCentered("#", cx + cell / 2, cy + 2, 0xFF000000 | contrastOn(swatch.rgb().getAsInt()));
            }
        }

        if (showHex()) {
            drawPicker(canvas, x, y, width);

            int hy = pickerTop(y) + PICKER_HEIGHT + PICKER_GAP;
            String label = Lang.tr("daltador.menu.hex");
            canvas.text(label, x + 3, hy + 3, Theme.MUTED, false);

            int fx = x + 3 + canvas.width(label) + 6;
            canvas.fill(fx, hy, fx + HEX_WIDTH, hy + 13, 0x59000000);
            canvas.frame(fx, hy, fx + HEX_WIDTH, hy + 13, hexFocused ? theme.accent() : Theme.BOX_BORDER);

            String text = "#" + (hexFocused
                    ? hexText
                    : String.format(Locale.ROOT, "%06X", color.get() & 0xFFFFFF));
            boolean caret = hexFocused && (System.currentTimeMillis() / 500) % 2 == 0;
            canvas.text(text + (caret ? "_" : ""), fx + 4, hy + 3, Theme.TEXT_BRIGHT, false);
        }
    }

    private static void drawSwatch(Canvas canvas, Swatch swatch, int x1, int y1, int x2, int y2) {
        int[] stripes = swatch.stripes();
        if (stripes == null) {
            canvas.fill(x1, y1, x2, y2, 0xFF000000 | swatch.rgb().getAsInt());
            return;
        }
        int span = x2 - x1;
        for (int i = 0; i < stripes.length; i++) {
            int from = x1 + span * i / stripes.length;
            int to = x1 + span * (i + 1) / stripes.length;
            canvas.fill(from, y1, to, y2, 0xFF000000 | stripes[i]);
        }
    }

    /** Dark ink on bright cells, white ink on dark ones. */
    private static int contrastOn(int rgb) {
        int r = rgb >> 16 & 0xFF;
        int g = rgb >> 8 & 0xFF;
        int b = rgb & 0xFF;
        // Weighted sum of the channels, at most 255000: yellow (255, 255, 0) gives 225930 and
        // takes dark ink, pure red gives 76245 and takes white.
        return (r * 299 + g * 587 + b * 114) > 140000 ? 0x14141B : 0xFFFFFF;
    }

    @Override
    public boolean mouseDown(double mouseX, double mouseY, int button, int x, int y, int width) {
        if (button != 0) return false;
        // Cells are tested first; the picker and hex row lie below them.
        int cell = cellAt(mouseX, mouseY, x, y, width);
        if (cell >= 0) {
            pick(swatches.get(cell));
            MenuSounds.click();
            return true;
        }
        if (showHex()) {
            int top = pickerTop(y);

            // Within the picker's height: left of the square's edge grabs the
            // square, the hue bar's column grabs the hue.
            if (mouseY >= top && mouseY < top + PICKER_HEIGHT) {
                // Loads the sliders from the current colour so the drag starts where the colour
                // is.
                sync();
                // The square's zone reaches 2 pixels past its edge; the hue zone starts 2 pixels
                // left of the bar.
                if (mouseX < squareRight(x, width) + 2) dragging = 1;
                else if (mouseX >= x + width - HUE_WIDTH - 5) dragging = 2;
                if (dragging != 0) {
                    // A drag ends any hex typing.
                    blur();
                    pickAt(mouseX, mouseY, x, y, width);
                    return true;
                }
            }

            int hy = top + PICKER_HEIGHT + PICKER_GAP;
            // Any click at or below the hex row focuses the box and reloads it from the colour,
            // dropping digits typed before.
            if (mouseY >= hy) {
                hexFocused = true;
                hexText = String.format(Locale.ROOT, "%06X", color.get() & 0xFFFFFF);
                return true;
            }
            // fall through: a click on the header still toggles
        }
        // Every left click that reaches here is claimed, even outside the header.
        if (mouseY < y + HEIGHT) {
            open = !open;
            MenuSounds.click();
            // Closing also drops the hex box's focus.
            if (!open) blur();
        }
        return true;
    }

    @Override
    public void mouseDrag(double mouseX, double mouseY, int x, int y, int width) {
        // pickAt clamps, so the drag keeps working outside the picker.
        if (dragging != 0) pickAt(mouseX, mouseY, x, y, width);
    }

    @Override
    public void mouseUp() {
        dragging = 0;
    }

    @Override
    public boolean hasFocus() {
        return hexFocused;
    }

    @Override
    public void blur() {
        hexFocused = false;
    }

    @Override
    public boolean keyDown(int key) {
        if (!hexFocused) return false;
        switch (key) {
            case SDLScancode.SDL_SCANCODE_BACKSPACE -> {
                if (!hexText.isEmpty()) hexText = hexText.substring(0, hexText.length() - 1);
            }
            // Enter commits nothing: a colour is set only when the sixth digit is typed.
            case SDLScancode.SDL_SCANCODE_RETURN, SDLScancode.SDL_SCANCODE_ESCAPE, SDLScancode.SDL_SCANCODE_KP_ENTER -> blur();
            default -> {
            }
        }
        return true;
    }

    @Override
    public boolean typed(String text) {
        if (!hexFocused) return false;
        for (char c : text.toCharArray()) {
            // Digits past the sixth are dropped.
            if (Character.digit(c, 16) >= 0 && hexText.length() < 6) {
                hexText += Character.toUpperCase(c);
            }
        }
        // Commit as soon as all six digits are there.
        if (hexText.length() == 6) {
            // Six hex digits are at most 0xFFFFFF, so the parse cannot overflow; the next draw
            // moves the sliders to the new colour.
            color.set(Integer.parseInt(hexText, 16));
        }
        return true;
    }

    @Override
    public boolean changed(LyricsConfig defaults) {
        if (mode == null) return !color.isDefault(defaults);
        // The colour only counts while the mode is CUSTOM.
        return !mode.isDefault(defaults)
                || (CUSTOM.equalsIgnoreCase(mode.get()) && !color.isDefault(defaults));
    }

    @Override
    public void reset(LyricsConfig defaults) {
        if (mode != null) mode.reset(defaults);
        color.reset(defaults);
        // Cleared so a plain row derives its swatch from the reset colour again.
        customChosen = false;
        blur();
    }
}
