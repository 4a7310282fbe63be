// Stand-in for the game window: its size in pixels and the GUI size (pixels / GUI scale).
package com.mojang.blaze3d.platform;

public class Window {
    private final long handle;
    private final int width;
    private final int height;
    private final int guiScale;

    public Window(long handle, int width, int height, int guiScale) {
        this.handle = handle;
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    /** The native window handle: the host's hidden SDL window, or 0 without one. */
    public long handle() {
        return handle;
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / (double) guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / (double) guiScale);
    }
}
