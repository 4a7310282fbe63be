package com.daltador.gui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * The 2D drawing every menu control, the HUD lyrics and the widget go through: the game's
 * graphics plus its font, with an opacity that fades everything drawn after it is set.
 * Rectangles are {@code x1, y1, x2, y2} with the right and bottom edges excluded; colours are ARGB.
 */
public final class Canvas {
    private static final String ELLIPSIS = "\u2026";

    private final GuiGraphicsExtractor graphics;
    private final Font font;
    private float opacity = 1f;

    public Canvas(GuiGraphicsExtractor graphics, Font font) {
        this.graphics = graphics;
        this.font = font;
    }

    public Font font() {
        return font;
    }

    public int width(String text) {
        return font.width(text);
    }

    public int width(Component text) {
        return font.width(text);
    }

    /** The text cut short with an ellipsis so it is at most {@code maxWidth} wide; "" when nothing fits. */
    public String fit(String text, int maxWidth) {
        if (font.width(text) <= maxWidth) return text;
        int room = maxWidth - font.width(ELLIPSIS);
        if (room <= 0 || text.isEmpty()) return "";
        int cut = TextWrap.fits(font, text, room);
        // fits keeps at least one code point even when that one is too wide.
        return font.width(text.substring(0, cut)) > room ? "" : text.substring(0, cut).stripTrailing() + ELLIPSIS;
    }

    public void text(String text, int x, int y, int argb, boolean shadow) {
        graphics.text(font, text, x, y, fade(argb), shadow);
    }

    public void text(Component text, int x, int y, int argb, boolean shadow) {
        graphics.text(font, text, x, y, fade(argb), shadow);
    }

    public void textCentered(String text, int centerX, int y, int argb) {
        text(text, centerX - font.width(text) / 2, y, argb, false);
    }

    public void textRight(String text, int rightX, int y, int argb) {
        text(text, rightX - font.width(text), y, argb, false);
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        graphics.fill(x1, y1, x2, y2, fade(argb));
    }

    /** A one-pixel outline inside the rectangle; its corners are drawn once. */
    public void frame(int x1, int y1, int x2, int y2, int argb) {
        fill(x1, y1, x2, y1 + 1, argb);
        fill(x1, y2 - 1, x2, y2, argb);
        fill(x1, y1 + 1, x1 + 1, y2 - 1, argb);
        fill(x2 - 1, y1 + 1, x2, y2 - 1, argb);
    }

    /** A one-pixel outline of 2-pixel dashes and gaps. */
    public void dashedFrame(int x1, int y1, int x2, int y2, int argb) {
        for (int x = x1; x < x2; x += 4) {
            fill(x, y1, Math.min(x + 2, x2), y1 + 1, argb);
            fill(x, y2 - 1, Math.min(x + 2, x2), y2, argb);
        }
        for (int y = y1 + 2; y < y2 - 1; y += 4) {
            fill(x1, y, x1 + 1, Math.min(y + 2, y2 - 1), argb);
            fill(x2 - 1, y, x2, Math.min(y + 2, y2 - 1), argb);
        }
    }

    /** A filled rectangle with its corners rounded off by two pixels. */
    public void rounded(int x1, int y1, int x2, int y2, int argb) {
        fill(x1 + 2, y1, x2 - 2, y1 + 1, argb);
        fill(x1 + 1, y1 + 1, x2 - 1, y1 + 2, argb);
        fill(x1, y1 + 2, x2, y2 - 2, argb);
        fill(x1 + 1, y2 - 2, x2 - 1, y2 - 1, argb);
        fill(x1 + 2, y2 - 1, x2 - 2, y2, argb);
    }

    /** A vertical gradient from {@code top} to {@code bottom}. */
    public void gradient(int x1, int y1, int x2, int y2, int top, int bottom) {
        graphics.fillGradient(x1, y1, x2, y2, fade(top), fade(bottom));
    }

    /** A pixel-art icon from {@link Icons}: every '#' is one pixel, anything else is empty. */
    public void icon(String[] rows, int x, int y, int argb) {
        for (int row = 0; row < rows.length; row++) {
            String pixels = rows[row];
            int start = -1;
            // Runs of lit pixels are filled in one go.
            for (int i = 0; i <= pixels.length(); i++) {
                boolean lit = i < pixels.length() && pixels.charAt(i) == '#';
                if (lit && start < 0) start = i;
                if (!lit && start >= 0) {
                    fill(x + start, y + row, x + i, y + row + 1, argb);
                    start = -1;
                }
            }
        }
    }

    /** A whole square texture of {@code textureSize} pixels, stretched over the box and tinted. */
    public void texture(Identifier texture, int x, int y, int width, int height, int textureSize, int argbTint) {
        graphics.blit(texture, x, y, 0, 0, width, height, textureSize, textureSize, textureSize, textureSize,
                fade(argbTint));
    }

    public void push() {
        graphics.pose().pushMatrix();
    }

    public void pop() {
        graphics.pose().popMatrix();
    }

    public void translate(float x, float y) {
        graphics.pose().translate(x, y);
    }

    public void scale(float scale) {
        graphics.pose().scale(scale, scale);
    }

    public void rotate(float degrees) {
        graphics.pose().rotate((float) Math.toRadians(degrees));
    }

    /** Multiplies the alpha of everything drawn from now on; 1 draws colours as given. */
    public void setOpacity(float opacity) {
        this.opacity = Math.max(0f, Math.min(1f, opacity));
    }

    /** Limits drawing to the rectangle, in the current pose, inside any clip already set. */
    public void clip(int x1, int y1, int x2, int y2) {
        graphics.enableScissor(x1, y1, x2, y2);
    }

    /** Drops the last clip, restoring the one around it. */
    public void unclip() {
        graphics.disableScissor();
    }

    /** Draws after this land on top of everything before it, such as a tooltip over the rows. */
    public void nextLayer() {
        graphics.nextStratum();
    }

    private int fade(int argb) {
        if (opacity >= 1f) return argb;
        return Math.round((argb >>> 24) * opacity) << 24 | (argb & 0xFFFFFF);
    }
}
