// Stand-in for the game's render target: holds the frame image the host renders into.
package com.mojang.blaze3d.pipeline;

import java.awt.image.BufferedImage;

public class RenderTarget {
    private volatile BufferedImage image;

    /** The last rendered frame, or null before the host rendered one. */
    public BufferedImage image() {
        return image;
    }

    /** Called by the host with the frame it draws into. */
    public void setImage(BufferedImage image) {
        this.image = image;
    }
}
