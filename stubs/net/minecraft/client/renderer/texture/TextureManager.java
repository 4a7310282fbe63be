// Stand-in for the game's texture manager: textures by id; PNGs under assets/ load on first use.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, DynamicTexture> textures = new HashMap<>();

    public synchronized void register(Identifier id, DynamicTexture texture) {
        DynamicTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public synchronized void release(Identifier id) {
        DynamicTexture old = textures.remove(id);
        if (old != null) old.close();
    }

    /** The texture under id, loading assets/<namespace>/<path> when none is registered; null if there is none. */
    public synchronized DynamicTexture getTexture(Identifier id) {
        DynamicTexture texture = textures.get(id);
        if (texture != null) return texture;
        try (InputStream in = TextureManager.class.getResourceAsStream(
                "/assets/" + id.getNamespace() + "/" + id.getPath())) {
            if (in == null) return null;
            texture = new DynamicTexture(id::toString, NativeImage.read(in));
        } catch (Exception unreadable) {
            return null;
        }
        textures.put(id, texture);
        return texture;
    }
}
