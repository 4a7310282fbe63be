// Stand-in for the Flashback replay mod's export job: steps through the replay ticks of its range, then stops.
package com.moulberry.flashback.exporting;

public final class ExportJob {
    private final ExportSettings settings;
    private double currentTick;
    private boolean running = true;

    public ExportJob(ExportSettings settings) {
        this.settings = settings;
    }

    public boolean isRunning() {
        return running;
    }

    /** Ticks exported so far, counted from the range's start tick. */
    public double getCurrentTickDouble() {
        return currentTick;
    }

    public ExportSettings getSettings() {
        return settings;
    }

    public void tick() {
        if (!running) return;
        currentTick++;
        if (settings.startTick() + currentTick >= settings.endTick()) running = false;
    }
}
