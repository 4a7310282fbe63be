// Stand-in for the game's mouse handler: turns window-pixel mouse events into GUI coordinates
// and hands clicks, releases, drags and scrolls to the current screen.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

public class MouseHandler {
    /** Two presses of a button within this time make a double click. */
    private static final long DOUBLE_CLICK_MS = 250;

    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private MouseButtonInfo held;
    private int lastButton = -1;
    private long lastClickAt;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The cursor is grabbed (hidden, turning the view) while playing with no screen open. */
    public boolean isMouseGrabbed() {
        return minecraft.screen == null && minecraft.player != null;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public void onMove(long window, double x, double y, double dx, double dy) {
        xpos = x;
        ypos = y;
        Screen screen = minecraft.screen;
        if (screen != null && held != null) {
            double scale = guiScale();
            screen.mouseDragged(event(held), dx / scale, dy / scale);
        }
    }

    /** action 1 presses the button, 0 releases it. */
    public void onButton(long window, MouseButtonInfo button, int action) {
        Screen screen = minecraft.screen;
        if (action == 1) {
            long now = System.currentTimeMillis();
            boolean doubleClick = button.button() == lastButton && now - lastClickAt < DOUBLE_CLICK_MS;
            lastButton = button.button();
            lastClickAt = now;
            held = button;
            if (screen != null) screen.mouseClicked(event(button), doubleClick);
        } else {
            held = null;
            if (screen != null) screen.mouseReleased(event(button));
        }
    }

    public void onScroll(long window, double scrollX, double scrollY) {
        Screen screen = minecraft.screen;
        if (screen != null) screen.mouseScrolled(xpos / guiScale(), ypos / guiScale(), scrollX, scrollY);
    }

    private MouseButtonEvent event(MouseButtonInfo button) {
        return new MouseButtonEvent(xpos / guiScale(), ypos / guiScale(), button);
    }

    private double guiScale() {
        Window window = minecraft.getWindow();
        return window.getScreenWidth() / (double) window.getGuiScaledWidth();
    }
}
