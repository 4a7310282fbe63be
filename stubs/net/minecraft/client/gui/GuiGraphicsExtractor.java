// Stand-in for the game's 2D drawing context: draws into the host's frame image with Java2D.
// Fills, gradients, text and textures, under a pose stack and a stack of scissor clips.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    private final Graphics2D g;
    /** GUI pixels to image pixels. */
    private final AffineTransform screen;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(64);
    /** Scissor rectangles in GUI pixels, innermost first. */
    private final Deque<Rectangle2D> scissors = new ArrayDeque<>();
    private final List<String> texts = new ArrayList<>();

    public GuiGraphicsExtractor(BufferedImage frame, float guiScale) {
        g = frame.createGraphics();
        g.setComposite(AlphaComposite.SrcOver);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        screen = AffineTransform.getScaleInstance(guiScale, guiScale);
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        if ((argb >>> 24) == 0) return;
        place();
        g.setColor(new Color(argb, true));
        g.fill(rectangle(x1, y1, x2, y2));
    }

    /** A vertical gradient from the top colour to the bottom one. */
    public void fillGradient(int x1, int y1, int x2, int y2, int top, int bottom) {
        place();
        g.setPaint(new GradientPaint(0, Math.min(y1, y2), new Color(top, true),
                0, Math.max(y1, y2), new Color(bottom, true)));
        g.fill(rectangle(x1, y1, x2, y2));
    }

    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
        text(font, FormattedCharSequence.forward(text, Style.EMPTY), x, y, argb, shadow);
    }

    public void text(Font font, Component text, int x, int y, int argb, boolean shadow) {
        text(font, text.getVisualOrderText(), x, y, argb, shadow);
    }

    /** Text with the top of its line at y; the shadow sits one pixel down and right at a quarter brightness. */
    public void text(Font font, FormattedCharSequence text, int x, int y, int argb, boolean shadow) {
        if ((argb >>> 24) == 0) return;
        texts.add(text.toString());
        place();
        if (shadow) {
            int dark = argb & 0xFF000000 | (argb >> 2 & 0x3F3F3F);
            font.draw(g, text, x + 1, y + 1, dark);
        }
        font.draw(g, text, x, y, argb);
    }

    /**
     * The region (u, v, uWidth, vHeight) of a texture that is textureWidth by textureHeight,
     * stretched over (x, y, width, height), each pixel multiplied by the ARGB tint.
     */
    public void blit(Identifier texture, int x, int y, float u, float v, int width, int height,
            int uWidth, int vHeight, int textureWidth, int textureHeight, int argb) {
        DynamicTexture loaded = Minecraft.getInstance().getTextureManager().getTexture(texture);
        if (loaded == null || (argb >>> 24) == 0) return;
        NativeImage pixels = loaded.getPixels();
        BufferedImage image = pixels.image();
        if (argb != 0xFFFFFFFF) {
            float[] scale = {(argb >> 16 & 0xFF) / 255F, (argb >> 8 & 0xFF) / 255F, (argb & 0xFF) / 255F,
                    (argb >>> 24) / 255F};
            image = new RescaleOp(scale, new float[4], null).filter(image, null);
        }
        // The texture's own size may differ from the size the caller names.
        float sx = pixels.getWidth() / (float) textureWidth;
        float sy = pixels.getHeight() / (float) textureHeight;
        place();
        g.drawImage(image, x, y, x + width, y + height, Math.round(u * sx), Math.round(v * sy),
                Math.round((u + uWidth) * sx), Math.round((v + vHeight) * sy), null);
    }

    /** Clips later draws to the rectangle, in the current pose, within the enclosing clip. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        Vector2f a = pose.transformPosition(new Vector2f(x1, y1));
        Vector2f b = pose.transformPosition(new Vector2f(x2, y2));
        Vector2f c = pose.transformPosition(new Vector2f(x1, y2));
        Vector2f d = pose.transformPosition(new Vector2f(x2, y1));
        double left = Math.floor(Math.min(Math.min(a.x, b.x), Math.min(c.x, d.x)));
        double top = Math.floor(Math.min(Math.min(a.y, b.y), Math.min(c.y, d.y)));
        double right = Math.ceil(Math.max(Math.max(a.x, b.x), Math.max(c.x, d.x)));
        double bottom = Math.ceil(Math.max(Math.max(a.y, b.y), Math.max(c.y, d.y)));
        Rectangle2D clip = new Rectangle2D.Double(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
        if (!scissors.isEmpty()) {
            Rectangle2D outer = scissors.peek();
            Rectangle2D inner = clip.createIntersection(outer);
            clip = inner.isEmpty() ? new Rectangle2D.Double(left, top, 0, 0) : inner;
        }
        scissors.push(clip);
        applyScissor();
    }

    public void disableScissor() {
        scissors.pop();
        applyScissor();
    }

    /** Later draws go on top of everything drawn so far. Drawing here is immediate, so it already does. */
    public void nextStratum() {
    }

    /** Stand-in side: the text drawn so far, in order, for a run to list what is on screen. */
    public List<String> texts() {
        return texts;
    }

    private void applyScissor() {
        g.setTransform(new AffineTransform());
        g.setClip(scissors.isEmpty() ? null : screen.createTransformedShape(scissors.peek()));
    }

    /** Sets the Java2D transform to the screen scale times the pose. */
    private void place() {
        Matrix3x2f m = pose;
        AffineTransform at = new AffineTransform(screen);
        at.concatenate(new AffineTransform(m.m00, m.m01, m.m10, m.m11, m.m20, m.m21));
        g.setTransform(at);
    }

    private static Rectangle2D rectangle(int x1, int y1, int x2, int y2) {
        return new Rectangle2D.Float(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }
}
