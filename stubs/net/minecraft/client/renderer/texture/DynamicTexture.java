// Stand-in for the game's dynamic texture: an image uploaded from memory under a label.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

public class DynamicTexture implements AutoCloseable {
    private final Supplier<String> label;
    private final NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
    }

    public NativeImage getPixels() {
        return pixels;
    }

    @Override
    public void close() {
        pixels.close();
    }
}
