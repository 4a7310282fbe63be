package com.daltador.gui.controls;

import com.daltador.Platform;
import com.daltador.config.LyricsConfig;
import com.daltador.gui.Canvas;
import com.daltador.gui.Icons;
import com.daltador.i18n.Lang;

import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.Font;

/**
 * One row in a settings page: a label on the left and a control on the right.
 *
 * A row draws them and routes input.
 */
public abstract class Row {
    /** Height of every row. */
    public static final int HEIGHT = 17;

    /** Where the label text sits relative to the row top, in pixels. */
    protected static final int TEXT_Y = 5;

    /** Gap between the label column and the control column, in pixels. */
    protected static final int GAP = 8;

    /** Room an info-hover icon takes at the row's right edge. */
    private static final int INFO_ROOM = 11;

    /** Room a reset icon takes at the row's right edge. */
    private static final int RESET_ROOM = 11;

    /**
     * The same key also decides platform visibility and names the ".desc" hint.
     */
    protected final String labelKey;

    /**
     * Rows are visible by default until shownWhen replaces this.
     */
    private BooleanSupplier shown = () -> true;

    /** Reused hit-box for the hover-info icon, refreshed every draw. */
    private int infoX = Integer.MIN_VALUE, infoY;

    private boolean resettable;
    /**
     * Integer.MIN_VALUE means no reset icon was drawn, so overReset stays false.
     */
    private int resetX = Integer.MIN_VALUE, resetY;

    protected Row(String labelKey) {
        this.labelKey = labelKey;
    }

    /** Shows the row only while the condition holds. */
    public Row shownWhen(BooleanSupplier condition) {
        this.shown = condition;
        return this;
    }

    public boolean visible() {
        // Options the platform doesn't show stay hidden whatever the condition says.
        return shown.getAsBoolean() && Platform.showsOption(labelKey);
    }

    public String label() {
        return Lang.tr(labelKey);
    }

    /** The long-form hint shown on hover, or null if the row has none. */
    public String description() {
        String key = labelKey + ".desc";
        String value = Lang.tr(key);
        // A translation equal to the key itself counts as no description.
        return value.equals(key) ? null : value;
    }

    /** Whether the row's control takes clicks. {@code false} rows are notes and status. */
    public boolean interactive() {
        return true;
    }

    /** Height of this row, which is fixed for a plain control and measured for a wrapped note. */
    public int height(Font font, int width) {
        // Plain controls are 17 px tall. Notes and wrapped segments override this.
        return HEIGHT;
    }

    /** Draws the row's control in the {@code width}-wide column starting at {@code x}. */
    public abstract void draw(Canvas canvas, int x, int y, int width, int mouseX, int mouseY, Theme t);

    /**
     * Draws the row's label plus whatever icons it has, with the label width fitted around
     * them. Every control should route through here so the icons win the space contest against
     * a long label instead of the other way round.
     */
    protected void drawLabel(Canvas canvas, int x, int y, int room, Theme t, int mouseX, int mouseY) {
        boolean info = description() != null;
        // Each icon takes 11 px from the label. A room of 120 with both icons leaves 98 px for
        // text.
        int budget = room - (info ? INFO_ROOM : 0) - (resettable ? RESET_ROOM : 0);
        canvas.text(canvas.fit(label(), budget), x + 3, y + TEXT_Y, Theme.TEXT, false);

        // Icons are placed from the right end of the room: info outermost, then reset 11 px to its
        // left.
        int rightX = x + room - 3;
        if (info) {
            infoX = rightX;
            infoY = y + 5;
            canvas.icon(Icons.INFO, infoX, infoY,
                    overInfo(mouseX, mouseY) ? t.accent() : 0xFF5F5F72);
            rightX -= INFO_ROOM;
        }
        if (resettable) {
            resetX = rightX;
            resetY = y + 5;
            canvas.icon(Icons.RESET, resetX, resetY,
                    overReset(mouseX, mouseY) ? t.accent() : Theme.MUTED);
        } else {
            // Clearing the position means a click can't hit a reset icon that is no longer shown.
            resetX = Integer.MIN_VALUE;
        }
    }

    /** Forgets this frame's info and reset icons, for rows that don't draw them. */
    public void clearInfo() {
        infoX = Integer.MIN_VALUE;
        resetX = Integer.MIN_VALUE;
    }

    /**
     * Whether this row's value differs from the config to reset to, so Reset page
     * can skip rows that would do nothing.
     */
    public boolean changed(LyricsConfig defaults) {
        return false;
    }

    /** Shows the reset icon on this row, and arms its click. */
    public void showReset(boolean on) {
        this.resettable = on;
    }

    public boolean overReset(double mouseX, double mouseY) {
        // The hit area is the icon position grown to 11 x 11, starting 2 px above and left of it.
        return resetX != Integer.MIN_VALUE && inside(mouseX, mouseY, resetX - 2, resetY - 2, resetX + 9, resetY + 9);
    }

    /** Whether the pointer is over the info icon this row drew on its last frame. */
    public boolean overInfo(double mouseX, double mouseY) {
        return infoX != Integer.MIN_VALUE && inside(mouseX, mouseY, infoX - 2, infoY - 2, infoX + 9, infoY + 9);
    }

    /** A press on the control. Returns true if the row handled it. */
    public boolean mouseDown(double mouseX, double mouseY, int button, int x, int y, int width) {
        return false;
    }

    /** Movement while a press is held. Sliders track the pointer. */
    public void mouseDrag(double mouseX, double mouseY, int x, int y, int width) {
    }

    /** Release. */
    public void mouseUp() {
    }

    /** Whether the row is editing a text field, so the page forwards keys to it. */
    public boolean hasFocus() {
        return false;
    }

    public void blur() {
    }

    public boolean keyDown(int key) {
        return false;
    }

    public boolean typed(String chars) {
        return false;
    }

    /** Restores the row's field to its value in the given defaults. */
    public abstract void reset(LyricsConfig defaults);

    /** Hit test for a rectangle relative to the row. */
    protected static boolean inside(double mouseX, double mouseY, int x, int y, int x2, int y2) {
        // Right and bottom edges are excluded, so boxes that share an edge never both claim a
        // point.
        return mouseX >= x && mouseX < x2 && mouseY >= y && mouseY < y2;
    }
}
