// Stand-in for the game's native image: an ARGB pixel buffer, held in a BufferedImage.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final BufferedImage pixels;

    /**
     * useCalloc is ignored here, and a new BufferedImage always starts with all pixels zero; the
     * game's NativeImage leaves its native memory uninitialised unless useCalloc is true.
     */
    public NativeImage(int width, int height, boolean useCalloc) {
        this(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
    }

    private NativeImage(BufferedImage pixels) {
        this.pixels = pixels;
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage read = ImageIO.read(in);
        if (read == null) throw new IOException("not an image");
        NativeImage image = new NativeImage(read.getWidth(), read.getHeight(), false);
        image.pixels.getGraphics().drawImage(read, 0, 0, null);
        return image;
    }

    public int getWidth() {
        return pixels.getWidth();
    }

    public int getHeight() {
        return pixels.getHeight();
    }

    public int getPixel(int x, int y) {
        return pixels.getRGB(x, y);
    }

    public void setPixel(int x, int y, int argb) {
        pixels.setRGB(x, y, argb);
    }

    /** Stand-in side: the pixels, for drawing. */
    public BufferedImage image() {
        return pixels;
    }

    /**
     * Does nothing here; the game's NativeImage frees its native pixel memory on close.
     */
    @Override
    public void close() {
    }
}
