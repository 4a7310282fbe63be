package com.daltador.compat;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * 2D drawing over the {@link GuiComponent} primitives, with
 * {@code GuiGraphics}-style method names.
 */
public final class GuiGraphics {
    private final PoseStack pose;
    private static final Gradient GRADIENT = new Gradient();

    /** The gradient fill is protected; expose it through a subclass. */
    private static final class Gradient extends GuiComponent {
        void draw(PoseStack pose, int x0, int y0, int x1, int y1, int c0, int c1) {
            m_93179_(pose, x0, y0, x1, y1, c0, c1);
        }
    }

    public GuiGraphics(PoseStack pose) {
        this.pose = pose;
    }

    public PoseStack pose() {
        return pose;
    }

    /** Fills the box with the given 0xAARRGGBB color. */
    public void fill(int x1, int y1, int x2, int y2, int color) {
        GuiComponent.m_93172_(pose, x1, y1, x2, y2, color);
    }

    /** Fills the box with a vertical gradient from {@code colorFrom} (top) to {@code colorTo} (bottom). */
    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
        GRADIENT.draw(pose, x1, y1, x2, y2, colorFrom, colorTo);
    }

    /** Draws text, optionally with a drop shadow. */
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        return shadow ? font.m_92750_(pose, text, x, y, color) : font.m_92883_(pose, text, x, y, color);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return shadow ? font.m_92763_(pose, text, x, y, color) : font.m_92889_(pose, text, x, y, color);
    }

    /** Multiplies subsequent draws by the given color. */
    public void setColor(float r, float g, float b, float a) {
        OldGl.color(r, g, b, a);
    }

    /** Blits a textured quad from the given texture at the given size. */
    public void blit(ResourceLocation texture, int x, int y, int width, int height,
                     float uOffset, float vOffset, int uWidth, int vHeight, int textureWidth, int textureHeight) {
        OldGl.texture(texture);
        GuiComponent.m_93160_(pose, x, y, width, height, uOffset, vOffset, uWidth, vHeight, textureWidth, textureHeight);
    }

    /**
     * Clip boxes with the innermost on top. Each is stored already intersected with its parent, so
     * removing one restores the enclosing clip exactly.
     */
    private final Deque<int[]> scissors = new ArrayDeque<>();

    /** Clips subsequent draws to the box in GUI coordinates, converted to bottom-left framebuffer
     *  coordinates and intersected with the enclosing clip. */
    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        int[] box = {minX, minY, maxX, maxY};
        int[] parent = scissors.peek();
        if (parent != null) {
            // Boxes that do not overlap give an inverted result. For example, a parent spanning x
            // 0..50 and a child spanning 60..80 yield 60..50, and apply clamps that to zero width.
            box = new int[]{Math.max(minX, parent[0]), Math.max(minY, parent[1]),
                    Math.min(maxX, parent[2]), Math.min(maxY, parent[3])};
        }
        scissors.push(box);
        apply(box);
    }

    public void disableScissor() {
        // poll, not pop, so an unmatched disable on an empty stack does not throw.
        scissors.poll();
        int[] parent = scissors.peek();
        // With no enclosing box left, m_69471_ runs instead of reapplying a box.
        if (parent == null) {
            RenderSystem.m_69471_();
        } else {
            apply(parent);
        }
    }

    private static void apply(int[] box) {
        Window window = Minecraft.m_91087_().m_91268_();
        double scale = window.m_85449_();
        int width = Math.max(0, box[2] - box[0]);
        int height = Math.max(0, box[3] - box[1]);
        // GUI y grows downward, so the bottom edge is flipped. At scale 2 with m_85442_() of 480,
        // box (10,20,110,70) gives x 20, y 480-140=340, width 200 and height 100.
        RenderSystem.m_69488_(
                (int) (box[0] * scale),
                (int) (window.m_85442_() - box[3] * scale),
                (int) (width * scale),
                (int) (height * scale));
    }
}
