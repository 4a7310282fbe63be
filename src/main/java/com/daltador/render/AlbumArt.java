package com.daltador.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.daltador.media.TrackInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

/**
 * Turns a track's album art bytes into a registered texture, one reload per
 * track.
 */
public final class AlbumArt {

    private AlbumArt() {
    }

    private static final int SIZE = 64;

    private static final Identifier ID =
            Identifier.fromNamespaceAndPath("daltador", "album_art");

    private static String loadedKey = "";
    private static boolean present;

    /** The last bytes decoded, and what came of them. */
    private static byte[] decodedArt;
    private static BufferedImage decoded;

    /** Registers the art for a track (reloading only on track change) and returns its texture, or null. */
    public static Identifier texture(TrackInfo track) {
        if (track == null) {
            return null;
        }
        byte[] art = track.getAlbumArtBytes();
        // Art of the same length under the same track key is treated as unchanged and not
        // reloaded.
        String key = track.getTrackKey() + "#" + (art == null ? 0 : art.length);
        if (!key.equals(loadedKey)) {
            loadedKey = key;
            present = load(art);
        }
        return present ? ID : null;
    }

    /** Texture size in pixels; callers need it to compute scales. */
    public static int size() {
        return SIZE;
    }

    private static boolean load(byte[] art) {
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        // Release first, so missing or unreadable art leaves nothing registered under ID and
        // texture() returns null.
        textures.release(ID);
        if (art == null || art.length == 0) {
            return false;
        }
        BufferedImage source = decode(art);
        if (source == null) {
            return false;
        }
        try {
            NativeImage small = new NativeImage(SIZE, SIZE, false);
            shrink(source, small);
            textures.register(ID, new DynamicTexture(
                    () -> "daltador album art", small));
            return true;
        } catch (Exception unreadable) {
            return false;
        }
    }

    /**
     * Decodes the art, reusing the last result when given the same bytes again.
     * Synchronized so callers on different threads share the cache safely.
     */
    public static synchronized BufferedImage decode(byte[] art) {
        if (art == null || art.length == 0) {
            return null;
        }
        // The reference check skips the byte comparison. A failed decode is cached too, so the
        // same unreadable bytes are not decoded again.
        if (art == decodedArt || Arrays.equals(art, decodedArt)) {
            return decoded;
        }
        BufferedImage image;
        try {
            // Decode in memory, without ImageIO's disk cache.
            ImageIO.setUseCache(false);
            image = ImageIO.read(new ByteArrayInputStream(art));
        } catch (Exception unreadable) {
            image = null;
        }
        decodedArt = art;
        decoded = image;
        return image;
    }

    /** Box-filter downscale into the native texture. */
    private static void shrink(BufferedImage source, NativeImage target) {
        int width = source.getWidth();
        int height = source.getHeight();
        for (int ty = 0; ty < SIZE; ty++) {
            int y0 = ty * height / SIZE;
            // Each target row covers at least one source row, so count is never 0. A 100-pixel
            // source gives bands of 1 or 2 rows, and a 32-pixel source repeats each row twice.
            int y1 = Math.max(y0 + 1, (ty + 1) * height / SIZE);
            for (int tx = 0; tx < SIZE; tx++) {
                int x0 = tx * width / SIZE;
                int x1 = Math.max(x0 + 1, (tx + 1) * width / SIZE);
                long red = 0, green = 0, blue = 0;
                int count = 0;
                for (int y = y0; y < y1; y++) {
                    for (int x = x0; x < x1; x++) {
                        int argb = source.getRGB(x, y);
                        red += (argb >> 16) & 0xFF;
                        green += (argb >> 8) & 0xFF;
                        blue += argb & 0xFF;
                        count++;
                    }
                }
                // Source alpha is ignored; every texture pixel is fully opaque.
                int argb = 0xFF000000
                        | ((int) (red / count) << 16)
                        | ((int) (green / count) << 8)
                        | (int) (blue / count);
                target.setPixel(tx, ty, argb);
            }
        }
    }
}
