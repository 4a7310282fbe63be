/*
 * Draws through a Canvas into a 60 by 60 ARGB image, so tests can read pixels back. They check
 * that opacity scales alpha and that fit shortens text with an ellipsis.
 */
package com.daltador.gui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CanvasTest {
    private final BufferedImage frame = new BufferedImage(60, 60, BufferedImage.TYPE_INT_ARGB);
    private final Font font = new Font();
    private final Canvas canvas = new Canvas(new GuiGraphicsExtractor(frame, 1), font);

    @Test
    void opacityScalesTheAlphaOfWhatIsDrawn() {
        canvas.setOpacity(0.5f);
        canvas.fill(0, 0, 4, 4, 0xFF00FF00);
        // Opacity 0.5 times alpha 255 is 127.5, so the delta of 1 accepts either rounding.
        assertEquals(128, frame.getRGB(1, 1) >>> 24, 1);
    }

    @Test
    void fitCutsLongTextToTheWidth() {
        assertEquals("Lyrics", canvas.fit("Lyrics", 100));
        String cut = canvas.fit("Show the previous line under the current one", 60);
        // A cut string ends in an ellipsis and still fits the 60 px.
        assertTrue(cut.endsWith("\u2026") && font.width(cut) <= 60, cut);
    }
}
