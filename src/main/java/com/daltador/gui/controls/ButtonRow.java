/*
 * Draws a row whose label and button caption come from suppliers and are re-read on every frame.
 * The button runs a Runnable and plays a click sound when pressed, but only while it is enabled.
 * draw measures the button and stores its width, and mouseDown hit-tests against that stored
 * width.
 */
package com.daltador.gui.controls;

import com.daltador.config.LyricsConfig;
import com.daltador.gui.Canvas;
import com.daltador.gui.MenuSounds;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** A row whose whole purpose is to press a button. */
public final class ButtonRow extends Row {

    private static final int BUTTON_HEIGHT = 13;

    private final Supplier<String> text;
    private final Supplier<String> button;
    private final BooleanSupplier enabled;
    private final Runnable action;

    /**
     * Set by draw from the caption width plus 12 and read by mouseDown; 40 holds only until the
     * first draw.
     */
    private int buttonWidth = 40;

    public ButtonRow(String labelKey, Supplier<String> text, Supplier<String> button,
            BooleanSupplier enabled, Runnable action) {
        super(labelKey);
        this.text = text;
        this.button = button;
        this.enabled = enabled;
        this.action = action;
    }

    @Override
    public String label() {
        // Replaces the key-based label with the supplier's text, evaluated on every call.
        return text.get();
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int mouseX, int mouseY, Theme theme) {
        String buttonText = button.get();
        buttonWidth = canvas.width(buttonText) + 12;
        int buttonX = x + width - 2 - buttonWidth;
        int buttonY = y + 2;
        // The label gets the width up to 8 px short of the button.
        drawLabel(canvas, x, y, buttonX - x - 8, theme, mouseX, mouseY);

        boolean ready = enabled.getAsBoolean();
        boolean hovered = ready && inside(mouseX, mouseY,
                buttonX, buttonY, buttonX + buttonWidth, buttonY + BUTTON_HEIGHT);
        canvas.fill(buttonX, buttonY, buttonX + buttonWidth, buttonY + BUTTON_HEIGHT,
                hovered ? Theme.HOVER_STRONG : 0);
        canvas.frame(buttonX, buttonY, buttonX + buttonWidth, buttonY + BUTTON_HEIGHT,
                hovered ? theme.accent() : Theme.TRACK);
        canvas.text(buttonText, buttonX + 6, buttonY + 3, ready ? Theme.TEXT : Theme.MUTED, false);
    }

    @Override
    public boolean mouseDown(double mouseX, double mouseY, int button, int x, int y, int width) {
        int buttonX = x + width - 2 - buttonWidth;
        // enabled is read again at click time, so a press on a disabled button returns false and
        // runs nothing.
        if (button == 0 && enabled.getAsBoolean()
                && inside(mouseX, mouseY, buttonX, y + 2, buttonX + buttonWidth, y + 2 + BUTTON_HEIGHT)) {
            action.run();
            MenuSounds.click();
            return true;
        }
        return false;
    }

    @Override
    public void reset(LyricsConfig defaults) {
        // The button is the whole point; there's nothing to reset.
    }
}
