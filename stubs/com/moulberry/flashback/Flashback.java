// Stand-in for the Flashback replay mod's main class: the recording, the open replay and the export job.
package com.moulberry.flashback;

import com.moulberry.flashback.exporting.ExportJob;

public final class Flashback {
    /** The recording in progress, or null; the host or a test starts and stops it. */
    public static volatile Recorder RECORDER;
    /** The export in progress, or null. */
    public static volatile ExportJob EXPORT_JOB;

    private static volatile ReplayServer replayServer;

    private Flashback() {}

    /** The open replay, or null outside replays. */
    public static ReplayServer getReplayServer() {
        return replayServer;
    }

    /** Host side: opens a replay, or closes it with null. */
    public static void openReplay(ReplayServer server) {
        replayServer = server;
    }

    /** Host side, once per game tick: the recording, the replay and the export move on one tick. */
    public static void tick() {
        Recorder recorder = RECORDER;
        if (recorder != null) recorder.tick();
        ReplayServer server = replayServer;
        if (server != null) server.tick();
        ExportJob job = EXPORT_JOB;
        if (job != null) job.tick();
    }
}
