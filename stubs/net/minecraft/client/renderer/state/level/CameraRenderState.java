// Stand-in for the game's camera render state: where the camera is and how it is turned this frame.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class CameraRenderState {
    public boolean initialized;
    public Vec3 pos;
    public Quaternionf orientation;
}
