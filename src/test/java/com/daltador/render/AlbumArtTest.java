package com.daltador.render;

import com.daltador.media.TrackInfo;
import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class AlbumArtTest {
    @Test
    void artBytesDecodeToTheTexture() throws Exception {
        Minecraft mc = new Minecraft();
        BufferedImage cover = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = cover.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 100, 100);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(cover, "png", png);

        Identifier id = AlbumArt.texture(new TrackInfo("Song", "Band", "", 0, 0, true, png.toByteArray(), null, 0));
        NativeImage pixels = mc.getTextureManager().getTexture(id).getPixels();
        assertEquals(AlbumArt.size(), pixels.getWidth());
        assertEquals(0xFFFF0000, pixels.getPixel(40, 40));

        assertNull(AlbumArt.texture(new TrackInfo("Other", "Band", "", 0, 0, true, new byte[] {1, 2, 3}, null, 0)));
    }
}
