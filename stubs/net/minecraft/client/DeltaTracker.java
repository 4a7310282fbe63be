// Stand-in for the game's frame timer: how far the current frame is into the next tick.
package net.minecraft.client;

public class DeltaTracker {
    /** The host draws each frame right after its tick, so no share of the next tick has passed. */
    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        return 0;
    }
}
