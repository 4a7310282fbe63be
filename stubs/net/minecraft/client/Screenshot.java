// Stand-in for the game's screenshot writer: saves the render target's last frame as a PNG.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;

public class Screenshot {
    private Screenshot() {}

    /** Writes {@code target}'s frame to {@code <gameDirectory>/screenshots/<name>}, shrunk by {@code downscale}. */
    public static void grab(File gameDirectory, String name, RenderTarget target, int downscale,
            Consumer<Component> callback) {
        BufferedImage frame = target.image();
        if (frame == null) {
            callback.accept(Component.literal("Couldn't save screenshot: no frame rendered"));
            return;
        }
        int scale = Math.max(1, downscale);
        BufferedImage out = new BufferedImage(Math.max(1, frame.getWidth() / scale),
                Math.max(1, frame.getHeight() / scale), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(frame, 0, 0, out.getWidth(), out.getHeight(), null);
        g.dispose();
        File file = new File(new File(gameDirectory, "screenshots"), name);
        try {
            file.getParentFile().mkdirs();
            ImageIO.write(out, "png", file);
            // The messages here are plain literal text, unlike the game, which reports through
            // translatable messages with a clickable file name.
            callback.accept(Component.literal("Saved screenshot as " + file.getName()));
        } catch (IOException e) {
            callback.accept(Component.literal("Couldn't save screenshot: " + e.getMessage()));
        }
    }
}
