// Stand-in for the game's living entity.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    private boolean fallFlying;

    public LivingEntity(Level level, float width, float height, float eyeHeight) {
        super(level, width, height, eyeHeight);
    }

    /** Gliding with elytra. */
    public boolean isFallFlying() {
        return fallFlying;
    }

    public void startFallFlying() {
        fallFlying = true;
    }

    /**
     * Always false; the game checks for climbable blocks.
     */
    public boolean onClimbable() {
        return false;
    }
}
