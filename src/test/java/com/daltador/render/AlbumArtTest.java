/*
 * Decodes a track's art bytes into a texture and reads the pixels back: a one-colour PNG must come
 * out at AlbumArt's size with that colour, and bytes that are not an image must give no texture.
 */
package com.daltador.render;

import com.daltador.TestHost;
import com.daltador.media.TrackInfo;
import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class AlbumArtTest {
    @Test
    void artBytesDecodeToTheTexture() throws Exception {
        Minecraft mc = new Minecraft();
        // A PNG filled with one colour, so any interior pixel can be checked.
        Identifier id = AlbumArt.texture(new TrackInfo("Song", "Band", "", 0, 0, true, TestHost.png(0xFF0000), null, 0));
        NativeImage pixels = mc.getTextureManager().getTexture(id).getPixels();
        // The texture is square at AlbumArt.size() whatever the source image's size.
        assertEquals(AlbumArt.size(), pixels.getWidth());
        assertEquals(0xFFFF0000, pixels.getPixel(40, 40));

        // Three bytes are not an image, so no texture id is returned.
        assertNull(AlbumArt.texture(new TrackInfo("Other", "Band", "", 0, 0, true, new byte[] {1, 2, 3}, null, 0)));
    }
}
