// Stand-in for the game's submit node collector: records each submitted text and piece of geometry as a readable line.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class SubmitNodeCollector {
    /** Shared by this collector and the views that {@link #order} hands out. */
    private final List<String> records;
    private final int order;

    public SubmitNodeCollector() {
        this(new ArrayList<>(), 0);
    }

    private SubmitNodeCollector(List<String> records, int order) {
        this.records = records;
        this.order = order;
    }

    /** The same collector, submitting at {@code order} (lower orders draw first). */
    public SubmitNodeCollector order(int order) {
        return new SubmitNodeCollector(records, order);
    }

    public void submitText(PoseStack poses, float x, float y, FormattedCharSequence text, boolean shadow,
            Font.DisplayMode mode, int light, int color, int background, int outlineColor) {
        Vector3f at = poses.last().pose().transformPosition(x, y, 0.0F, new Vector3f());
        add(String.format(Locale.ROOT, "text order=%d \"%s\" at %s color=%08X%s mode=%s background=%08X",
                order, text, position(at), color, shadow ? " shadow" : "", mode, background));
    }

    public void submitCustomGeometry(PoseStack poses, RenderType type, CustomGeometryRenderer renderer) {
        Counter counter = new Counter();
        renderer.render(poses.last(), counter);
        Vector3f centre = counter.vertices == 0 ? new Vector3f() : counter.sum.div(counter.vertices);
        add(String.format(Locale.ROOT, "geometry order=%d type=%s vertices=%d centre %s",
                order, type, counter.vertices, position(centre)));
    }

    /** What was submitted to this collector (the host makes one a frame), one line each. */
    public List<String> records() {
        synchronized (records) {
            return new ArrayList<>(records);
        }
    }

    public void print(PrintStream out) {
        for (String record : records()) {
            out.println(record);
        }
    }

    private void add(String record) {
        synchronized (records) {
            records.add(record);
        }
    }

    private static String position(Vector3f at) {
        return String.format(Locale.ROOT, "(%.2f, %.2f, %.2f)", at.x, at.y, at.z);
    }

    /** Draws geometry into a vertex consumer. */
    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }

    /** Counts the vertices and sums their positions. */
    private static final class Counter implements VertexConsumer {
        private final Vector3f sum = new Vector3f();
        private int vertices;

        @Override
        public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
            sum.add(pose.transformPosition(x, y, z, new Vector3f()));
            vertices++;
            return this;
        }

        @Override
        public VertexConsumer setColor(int argb) {
            return this;
        }
    }
}
