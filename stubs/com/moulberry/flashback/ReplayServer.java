// Stand-in for the Flashback replay mod's replay server: the replay's tick, pause state and recorded player.
package com.moulberry.flashback;

import java.util.UUID;

public final class ReplayServer {
    private final ReplayMetadata metadata;
    private final int localPlayerId;
    private double replayTick;
    private boolean replayPaused;

    /** A replay of the recording with this identifier; the recorded player has this entity id. */
    public ReplayServer(UUID replayIdentifier, int localPlayerId) {
        this.metadata = new ReplayMetadata(replayIdentifier);
        this.localPlayerId = localPlayerId;
    }

    public ReplayMetadata getMetadata() {
        return metadata;
    }

    public double getPartialReplayTick() {
        return replayTick;
    }

    public int getLocalPlayerId() {
        return localPlayerId;
    }

    public void setPaused(boolean paused) {
        replayPaused = paused;
    }

    /** Jumps to a tick of the replay. */
    public void goToReplayTick(double tick) {
        replayTick = Math.max(0.0, tick);
    }

    void tick() {
        if (!replayPaused) replayTick++;
    }
}
