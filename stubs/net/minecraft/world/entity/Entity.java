// Stand-in for the game's entity: position, rotation, size and the few states the mod reads.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static int nextId = 1;

    private final int id = nextId++;
    private final UUID uuid = UUID.randomUUID();
    private final Level level;
    private final float width;
    private final float height;
    private final float eyeHeight;
    private double x, y, z;
    private float yRot, xRot;
    public double xo, yo, zo;
    public float yRotO, xRotO;
    public double fallDistance;
    private boolean onGround = true;

    public Entity(Level level, float width, float height, float eyeHeight) {
        this.level = level;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Level level() {
        return level;
    }

    /** Moves the entity, keeping the old position for interpolation. */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Start of a tick: the current position and rotation become the old ones. */
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        yRotO = yRot;
        xRotO = xRot;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public double getEyeY() {
        return y + eyeHeight;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    /** The position between the last tick's and this one's. */
    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (x - xo) * partialTick, yo + (y - yo) * partialTick, zo + (z - zo) * partialTick);
    }

    public Vec3 getEyePosition(float partialTick) {
        return getPosition(partialTick).add(0, eyeHeight, 0);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public float getViewYRot(float partialTick) {
        return yRotO + (yRot - yRotO) * partialTick;
    }

    public float getViewXRot(float partialTick) {
        return xRotO + (xRot - xRotO) * partialTick;
    }

    /** Turns to the given rotation at once, with no interpolation from the old one. */
    public void absSnapRotationTo(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = Math.max(-90, Math.min(90, xRot));
        yRotO = this.yRot;
        xRotO = this.xRot;
    }

    public float getBbWidth() {
        return width;
    }

    public float getBbHeight() {
        return height;
    }

    public AABB getBoundingBox() {
        return new AABB(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2);
    }

    public double distanceToSqr(Vec3 point) {
        return position().distanceToSqr(point);
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    /**
     * Always false in this stub; the game's entity is a passenger while it has a vehicle.
     */
    public boolean isPassenger() {
        return false;
    }

    /**
     * Always false here; the game tracks whether the entity touches water.
     */
    public boolean isInWater() {
        return false;
    }

    /**
     * Always false here; the game reads the entity's sprinting flag.
     */
    public boolean isSprinting() {
        return false;
    }

    public boolean isSpectator() {
        return false;
    }

    /**
     * Always true here; the game's entity is alive until removed.
     */
    public boolean isAlive() {
        return true;
    }
}
