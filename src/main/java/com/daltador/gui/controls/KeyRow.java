/*
 * Draws a settings row for a key binding: the label on the left, a keycap showing the currently
 * bound key, and a change button at the right edge. Layout runs right to left, so the button and
 * keycap take their room before the label gets what is left. Any left click on the row plays the
 * menu click and runs the supplied callback; the row holds no config value to reset.
 */
package com.daltador.gui.controls;

import com.daltador.config.LyricsConfig;
import com.daltador.gui.Canvas;
import com.daltador.gui.MenuSounds;
import com.daltador.i18n.Lang;

import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;

/** A row that binds a key: label, the current key, and a {@code Change} button. */
public final class KeyRow extends Row {
    private static final int BUTTON_HEIGHT = 13;

    private final KeyMapping key;
    private final Runnable change;

    public KeyRow(String labelKey, KeyMapping key, Runnable change) {
        super(labelKey);
        this.key = key;
        this.change = change;
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int mouseX, int mouseY, Theme t) {
        String changeText = Lang.tr("daltador.menu.change");
        // The button is the translated text plus 6 px padding on each side, which matches the text
        // drawn at buttonX + 6.
        int buttonW = canvas.width(changeText) + 12;
        int buttonX = x + width - 2 - buttonW;
        int buttonY = y + 2;

        Component bound = key.getTranslatedKeyMessage();
        // The keycap never shrinks below 14 px, so a very short key name still gets a visible cap;
        // otherwise it is the name plus 4 px padding on each side.
        int capW = Math.max(14, canvas.width(bound) + 8);
        int capX = buttonX - 4 - capW;

        // The label may run up to 8 px short of the keycap.
        drawLabel(canvas, x, y, capX - 8 - x, t, mouseX, mouseY);

        canvas.fill(capX, buttonY, capX + capW, buttonY + BUTTON_HEIGHT, 0x10FFFFFF);
        canvas.frame(capX, buttonY, capX + capW, buttonY + BUTTON_HEIGHT, 0x4DFFFFFF);
        canvas.fill(capX + 1, buttonY + BUTTON_HEIGHT - 2, capX + capW - 1, buttonY + BUTTON_HEIGHT - 1, 0x4DFFFFFF);
        canvas.text(bound, capX + (capW - canvas.width(bound)) / 2, buttonY + 2,
                0xFFFFFFFF, false);

        boolean hover = inside(mouseX, mouseY, buttonX, buttonY, buttonX + buttonW, buttonY + BUTTON_HEIGHT);
        canvas.fill(buttonX, buttonY, buttonX + buttonW, buttonY + BUTTON_HEIGHT,
                hover ? Theme.HOVER_STRONG : 0x00000000);
        canvas.frame(buttonX, buttonY, buttonX + buttonW, buttonY + BUTTON_HEIGHT,
                hover ? t.accent() : Theme.TRACK);
        canvas.text(changeText, buttonX + 6, buttonY + 3, Theme.TEXT, false);
    }

    @Override
    public boolean mouseDown(double mx, double my, int button, int x, int y, int width) {
        // The click position is not checked, so a left press anywhere the page routes to this row
        // starts the rebind.
        if (button != 0) return false;
        MenuSounds.click();
        change.run();
        return true;
    }

    @Override
    public void reset(LyricsConfig defaults) {
        // Nothing to reset.
    }
}
