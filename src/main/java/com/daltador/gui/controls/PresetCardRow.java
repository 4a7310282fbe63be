package com.daltador.gui.controls;

import com.daltador.config.LyricsConfig;
import com.daltador.gui.Canvas;
import com.daltador.gui.Icons;
import com.daltador.gui.MenuSounds;
import com.daltador.gui.Presets;
import com.daltador.gui.PreviewBox;
import com.daltador.render.AccentColor;
import com.daltador.render.effects.LineText;
import com.daltador.render.effects.LyricEffects;

import net.minecraft.client.gui.Font;

/**
 * A preset's preview card: its name, drawn as a live single-line preview in the preset's look
 * and on its own accent.
 *
 * <p>The card is drawn with {@link PreviewBox}.
 */
public final class PresetCardRow extends Row {

    /** Height of the card itself. */
    private static final int CARD_HEIGHT = 36;

    /** Length of one preview cycle. */
    private static final long LOOP_MS = 3_400L;

    /** The card background: darker than the panel, so the lines stand out. */
    private static final int BACKDROP = 0xFF0F1424;

    /** How long the border flashes. */
    private static final long FLASH_MS = 700L;

    /** Side of the little cross button that removes the preset. */
    private static final int CROSS = 7;

    /** Inset of that cross from the card's corner. */
    private static final int CROSS_INSET = 4;

    private final Presets.Preset preset;
    /**
     * Milliseconds added to the clock for this card's preview. The card at index 2 runs 1060 ms
     * ahead of the card at index 0.
     */
    private final long offset;
    private final LyricEffects effects = new LyricEffects();
    /**
     * This starts at 0, so no card flashes until it has been clicked once.
     */
    private long pressedAt;
    /** Set only for a removable preset, so the card can offer deleting it. */
    private Runnable remove;

    public PresetCardRow(Presets.Preset preset, int index) {
        super(preset.nameKey());
        this.preset = preset;
        // Stagger each card against the next, so the grid never breathes as one.
        this.offset = index * 530L;
    }

    /** Marks this card as a preset that can be removed. */
    public PresetCardRow removable(Runnable remove) {
        this.remove = remove;
        return this;
    }

    @Override
    public String label() {
        return preset.name();
    }

    @Override
    public String description() {
        return null;
    }

    @Override
    public int height(Font font, int width) {
        // The row is 39 px tall, and the card spans y + 1 to y + 36, which leaves a gap below it
        // as well as above.
        return 3 + CARD_HEIGHT;
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int mouseX, int mouseY, Theme t) {
        int right = x + width;
        int bottom = y + CARD_HEIGHT;
        // One spare pixel above the card keeps neighbouring cards apart.
        int top = y + 1;
        boolean hover = inside(mouseX, mouseY, x, top, right, bottom);
        // Clicking applies the preset, and the border briefly lights on the accent to show it.
        boolean flashing = System.currentTimeMillis() - pressedAt < FLASH_MS;

        canvas.fill(x, top, right, bottom, BACKDROP);
        canvas.frame(x, top, right, bottom, flashing || hover ? t.accent() : Theme.BORDER);
        if (flashing) {
            canvas.frame(x + 1, top + 1, right - 1, bottom - 1, t.accentSoft());
        }

        // The preview is built from the current config with the preset laid over it.
        LyricsConfig previewConfig = preset.preview(LyricsConfig.getInstance());
        String sample = LineText.prepare(previewConfig, label());
        // Position within one 3400 ms loop, always in the range 0 to 3399.
        long elapsed = Math.floorMod(System.currentTimeMillis() + offset, LOOP_MS);
        // Only the RGB bits are passed on, and the alpha byte is dropped.
        int accent = AccentColor.resolve(previewConfig, null) & 0xFFFFFF;

        PreviewBox.drawLine(canvas, previewConfig, effects, sample, elapsed, LOOP_MS, offset, accent,
                x, top, right, bottom, 1.6F);

        // Only removable presets carry the cross, and only while the card is hovered.
        if (remove != null && hover) {
            int cx = right - CROSS_INSET - CROSS;
            int cy = top + CROSS_INSET;
            // The hit area is the 7 px icon grown by 2 px on each side, 11 x 11 in all. It must
            // match the test in mouseDown.
            boolean overCross = inside(mouseX, mouseY, cx - 2, cy - 2, cx + CROSS + 2, cy + CROSS + 2);
            canvas.icon(Icons.CLOSE, cx, cy,
                    overCross ? 0xFFFF6B6B : Theme.MUTED);
        }
    }

    @Override
    public boolean mouseDown(double mouseX, double mouseY, int button, int x, int y, int width) {
        if (button != 0) return false;
        // This must equal the top used in draw, or the cross's hit area drifts away from the icon.
        int top = y + 1;
        // The cross removes the preset instead of applying it.
        if (remove != null) {
            int cx = x + width - CROSS_INSET - CROSS;
            int cy = top + CROSS_INSET;
            if (inside(mouseX, mouseY, cx - 2, cy - 2, cx + CROSS + 2, cy + CROSS + 2)) {
                // Removing neither applies the preset nor starts the flash.
                remove.run();
                MenuSounds.click();
                return true;
            }
        }
        // Every other left press applies the preset. The press is not checked against the card's
        // bounds.
        preset.apply(LyricsConfig.getInstance());
        pressedAt = System.currentTimeMillis();
        MenuSounds.click();
        return true;
    }

    @Override
    public void reset(LyricsConfig defaults) {
        // Nothing to reset.
    }
}
