// Stand-in for the game's vertex consumer: receives the vertices of submitted geometry.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public interface VertexConsumer {
    /** Starts a vertex at (x, y, z) transformed by {@code pose}. */
    VertexConsumer addVertex(Matrix4f pose, float x, float y, float z);

    /** Sets the colour of the current vertex. */
    VertexConsumer setColor(int argb);
}
