// Stand-in for the Flashback replay mod's recorder: counts the ticks written while not paused.
package com.moulberry.flashback;

import java.util.UUID;

public final class Recorder {
    private final ReplayMetadata metadata;
    private int writtenTicks;
    private boolean paused;

    public Recorder(UUID replayIdentifier) {
        this.metadata = new ReplayMetadata(replayIdentifier);
    }

    public boolean isPaused() {
        return paused;
    }

    void tick() {
        if (!paused) writtenTicks++;
    }
}
