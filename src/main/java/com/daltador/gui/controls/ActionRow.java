/*
 * Draws a labelled row whose second line holds a free-text box beside an action button, and
 * collects typed text until it is submitted. Keyboard input reaches the row through keyDown and
 * typed, and both take effect only while the row is focused. A click on the box gives it focus,
 * and a click elsewhere removes it. draw measures the button from its current caption and stores
 * that width, and mouseDown reuses the stored width for its hit tests. Submitting by button or
 * Enter passes the stripped text, or the suggestion when that is blank, to the action, then clears
 * the text and the focus.
 */
package com.daltador.gui.controls;

import com.daltador.config.LyricsConfig;
import com.daltador.gui.Canvas;
import com.daltador.gui.MenuSounds;
import com.daltador.i18n.Lang;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;

import org.lwjgl.sdl.SDLScancode;

/**
 * Free text input with a button. The button greys out while the action is
 * disabled, and an empty, unfocused field shows the suggestion instead.
 */
public final class ActionRow extends Row {

    private static final int BOX_HEIGHT = 13;
    private static final int SECOND_LINE = 15;
    private static final int NAME_LETTERS = 24;

    private final String buttonKey;
    private final String disabledKey;
    private final Consumer<String> action;
    private final BooleanSupplier enabled;
    private final Supplier<String> suggestion;

    /**
     * Counted in code points, not chars, and checked only when text is typed, so lowering it does
     * not trim text already entered.
     */
    private int maxLetters = NAME_LETTERS;
    private String typed = "";
    private boolean focused;
    /**
     * Rewritten by every draw from the measured caption plus 12; 40 is only the guess mouseDown
     * uses before the first draw.
     */
    private int buttonWidth = 40;

    public ActionRow(String labelKey, String buttonKey, String disabledKey,
            Consumer<String> action, BooleanSupplier enabled, Supplier<String> suggestion) {
        super(labelKey);
        this.buttonKey = buttonKey;
        this.disabledKey = disabledKey;
        this.action = action;
        this.enabled = enabled;
        this.suggestion = suggestion;
    }

    public ActionRow maxLetters(int count) {
        maxLetters = count;
        return this;
    }

    @Override
    public int height(Font font, int rowWidth) {
        // Fixed regardless of width: the label line plus one line for the box and button.
        return HEIGHT + SECOND_LINE;
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int mouseX, int mouseY, Theme theme) {
        drawLabel(canvas, x, y, width - 2, theme, mouseX, mouseY);

        boolean ready = enabled.getAsBoolean();
        String buttonText = Lang.tr(ready ? buttonKey : disabledKey);
        buttonWidth = canvas.width(buttonText) + 12;
        int buttonX = x + width - 2 - buttonWidth;
        int lineY = y + HEIGHT - 2;

        // Only an enabled button can show hover, so a disabled button never highlights.
        boolean hovered = ready && inside(mouseX, mouseY,
                buttonX, lineY, buttonX + buttonWidth, lineY + BOX_HEIGHT);
        canvas.fill(buttonX, lineY, buttonX + buttonWidth, lineY + BOX_HEIGHT,
                hovered ? Theme.HOVER_STRONG : 0);
        canvas.frame(buttonX, lineY, buttonX + buttonWidth, lineY + BOX_HEIGHT,
                hovered ? theme.accent() : Theme.TRACK);
        canvas.text(buttonText, buttonX + 6, lineY + 3, ready ? Theme.TEXT : Theme.MUTED, false);

        int boxX = x + 3;
        int boxRight = buttonX - 4;
        canvas.fill(boxX, lineY, boxRight, lineY + BOX_HEIGHT, Theme.BOX);
        canvas.frame(boxX, lineY, boxRight, lineY + BOX_HEIGHT,
                focused ? theme.accent() : Theme.BOX_BORDER);

        // The suggestion appears only while the box is empty and unfocused; an empty focused box
        // shows just the caret.
        String shown = typed.isEmpty() && !focused ? suggestion.get() : typed;
        // The caret blinks, switching on and off every 500 ms of wall-clock time.
        boolean caret = focused && (System.currentTimeMillis() / 500) % 2 == 0;
        String text = shown;
        int room = boxRight - boxX - 8;
        // Too long for the box: keep only the tail that fits.
        if (canvas.width(text) > room) {
            // Walks back one code point at a time while the tail still fits, so the text ends up
            // showing its newest characters. Stepping by code points keeps surrogate pairs whole.
            int start = text.length();
            while (start > 0 && canvas.width(text.substring(text.offsetByCodePoints(start, -1))) <= room) {
                start = text.offsetByCodePoints(start, -1);
            }
            text = text.substring(start);
        }
        canvas.text(text + (caret ? "_" : ""), boxX + 4, lineY + 3,
                typed.isEmpty() && !focused ? Theme.MUTED : Theme.TEXT_BRIGHT, false);
    }

    @Override
    public boolean mouseDown(double mouseX, double mouseY, int button, int x, int y, int width) {
        // Only the primary button acts.
        if (button != 0) return false;
        int lineY = y + HEIGHT - 2;
        int buttonX = x + width - 2 - buttonWidth;
        // The right edge x + width - 2 is buttonX + buttonWidth, the same box draw paints.
        if (inside(mouseX, mouseY, buttonX, lineY, x + width - 2, lineY + BOX_HEIGHT)) {
            submit();
            return true;
        }
        if (inside(mouseX, mouseY, x + 3, lineY, buttonX - 4, lineY + BOX_HEIGHT)) {
            focused = true;
            return true;
        }
        // A click anywhere else blurs the box and returns false, leaving the click unclaimed.
        blur();
        return false;
    }

    private void submit() {
        // Checked here because the Enter key also reaches submit, and mouseDown does not test
        // enabled.
        if (!enabled.getAsBoolean()) return;
        String name = typed.strip();
        // Text that is blank or only whitespace submits the current suggestion instead.
        action.accept(name.isEmpty() ? suggestion.get() : name);
        typed = "";
        focused = false;
        MenuSounds.click();
    }

    @Override
    public boolean hasFocus() {
        return focused;
    }

    /** What the player has typed. */
    public String typedText() {
        return typed;
    }

    @Override
    public void blur() {
        focused = false;
    }

    @Override
    public boolean keyDown(int key) {
        // While focused, every key is consumed by returning true, even keys that do nothing.
        if (!focused) return false;
        switch (key) {
            case SDLScancode.SDL_SCANCODE_BACKSPACE -> {
                if (!typed.isEmpty()) {
                    // Removes the last whole code point, so an emoji goes in one press.
                    typed = typed.substring(0, typed.offsetByCodePoints(typed.length(), -1));
                }
            }
            case SDLScancode.SDL_SCANCODE_RETURN, SDLScancode.SDL_SCANCODE_KP_ENTER -> submit();
            case SDLScancode.SDL_SCANCODE_ESCAPE -> blur();
            default -> {
            }
        }
        return true;
    }

    @Override
    public boolean typed(String text) {
        if (!focused) return false;
        for (int i = 0; i < text.length(); ) {
            int codepoint = text.codePointAt(i);
            i += Character.charCount(codepoint);
            // Control characters are dropped, and input past maxLetters is silently discarded one
            // code point at a time.
            if (!Character.isISOControl(codepoint)
                    && typed.codePointCount(0, typed.length()) < maxLetters) {
                typed += new String(Character.toChars(codepoint));
            }
        }
        return true;
    }

    @Override
    public void reset(LyricsConfig defaults) {
        // An action; nothing to reset.
    }
}
