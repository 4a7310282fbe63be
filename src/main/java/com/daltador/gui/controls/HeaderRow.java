package com.daltador.gui.controls;

import com.daltador.config.LyricsConfig;
import com.daltador.gui.Canvas;
import com.daltador.gui.MenuSounds;
import com.daltador.i18n.Lang;

import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.Font;

/**
 * A plain band header: the label in the accent colour with a short rule
 * running to the right edge.
 *
 * <p>A header can carry one small icon button at its right edge. Attach it with
 * {@link #withAction(String[], String, Runnable, java.util.function.BooleanSupplier)};
 * {@link #overInfo} hit-tests it and {@link #description} supplies the hover tooltip.
 */
public final class HeaderRow extends Row {

    private static final int HEIGHT = 16;
    /** The icon button's size. */
    private static final int ICON = 7;
    /** The label is fitted clear of the icon, with room to spare. */
    private static final int ICON_ROOM = ICON + 5;

    /**
     * Set only through withAction. Without it, the header is a plain label.
     */
    private String[] icon;
    private String tipKey;
    private Runnable action;
    private BooleanSupplier busy = () -> false;
    /**
     * Integer.MIN_VALUE means the icon hasn't been placed, and overInfo stays false until draw
     * places it.
     */
    private int iconX = Integer.MIN_VALUE;
    private int iconY;

    public HeaderRow(String labelKey) {
        super(labelKey);
    }

    /** Attach the icon button's glyph, hover tooltip, click action, and in-flight test. */
    public HeaderRow withAction(String[] icon, String tipKey, Runnable action, BooleanSupplier busy) {
        this.icon = icon;
        this.tipKey = tipKey;
        this.action = action;
        this.busy = busy;
        return this;
    }

    @Override
    public boolean interactive() {
        // Only a header with an icon button takes clicks.
        return action != null;
    }

    @Override
    public int height(Font font, int width) {
        return HEIGHT;
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int mouseX, int mouseY, Theme theme) {
        // Room is reserved only when an icon button exists.
        final int reserved = action != null ? ICON_ROOM : 0;
        final String text = canvas.fit(label(), width - 20 - reserved);
        canvas.text(text, x + 3, y + 7, theme.accent(), false);
        // The rule starts 5 px after the fitted text and stops short of the icon.
        final int lineX = x + 3 + canvas.width(text) + 5;
        canvas.fill(lineX, y + 11, x + width - reserved, y + 12, Theme.DIVIDER);
        if (action != null) {
            iconX = x + width - ICON - 2;
            iconY = y + 8;
            // Stays lit while busy reports true, as well as on hover.
            boolean visible = busy.getAsBoolean() || overInfo(mouseX, mouseY);
            canvas.icon(icon, iconX, iconY, visible ? theme.accent() : Theme.MUTED);
        }
    }

    @Override
    public boolean overInfo(double mouseX, double mouseY) {
        // The hit area pads the 7 px icon by 3 px on each side, giving 13 x 13 px.
        return iconX != Integer.MIN_VALUE
                && inside(mouseX, mouseY, iconX - 3, iconY - 3, iconX + ICON + 3, iconY + ICON + 3);
    }

    @Override
    public String description() {
        // null when no tooltip was attached.
        return tipKey != null ? Lang.tr(tipKey) : null;
    }

    @Override
    public void clearInfo() {
        super.clearInfo();
        // Forgets the position so a stale hit area can't match until the next draw.
        iconX = Integer.MIN_VALUE;
    }

    @Override
    public boolean mouseDown(double mouseX, double mouseY, int button, int x, int y, int width) {
        // Requires a left click that lands on the icon of a header with an action.
        if (button != 0 || action == null || !overInfo(mouseX, mouseY)) {
            return false;
        }
        action.run();
        MenuSounds.click();
        return true;
    }

    @Override
    public void reset(LyricsConfig defaults) {
        // Headers reset nothing.
    }
}
