/*
 * Records a song through Flashback and plays it back. With the mod named and the option on,
 * setting a recorder makes the tracker write the playing song to a jsonl file named after the
 * recording id, ending with an empty-title line once the song stops. A replay of that id, sought
 * to a tick during the song, brings the track and a lyric line back. An export job then plays the
 * lyrics on while the replay is paused before the song began.
 */
package com.daltador.ingame;

import static com.daltador.TestHost.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltador.TestHost;
import com.daltador.config.LyricsConfig;
import com.daltador.media.MediaManager;
import com.daltador.media.TrackInfo;
import com.moulberry.flashback.Flashback;
import com.moulberry.flashback.Recorder;
import com.moulberry.flashback.ReplayServer;
import com.moulberry.flashback.exporting.ExportJob;
import com.moulberry.flashback.exporting.ExportSettings;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** With Flashback named, a recording writes the song to its jsonl file; its replay and export play the lyrics back. */
class FlashbackLyricsTest {

    @TempDir
    static Path game;

    @Test
    void recordingIsPlayedBackInReplayAndExport() throws Exception {
        Main host = TestHost.start(game, "flashback");
        LyricsConfig.getInstance().flashbackLyrics = true;
        AtomicReference<TrackInfo> playing = TestHost.playing(new TrackInfo("Paper Lanterns", "The Tidewaters",
                "Low Harbour", 96_000, 0, true, null, null, System.currentTimeMillis()));

        UUID id = UUID.randomUUID();
        Flashback.RECORDER = new Recorder(id);
        // The condition is never true, so this simply runs 160 rounds with the song playing and
        // the recorder set.
        until(host, () -> false, 160);
        playing.set(null);
        // Ten more rounds after the song stops, so the stop is recorded before the recorder is
        // cleared.
        until(host, () -> false, 10);
        Flashback.RECORDER = null;
        List<String> lines = Files.readAllLines(game.resolve("config/daltador/flashback/" + id + ".jsonl"));
        assertTrue(lines.stream().anyMatch(l -> l.contains("\"title\":\"Paper Lanterns\"")), lines.toString());
        // The last line records the stop with an empty title.
        assertTrue(lines.get(lines.size() - 1).contains("\"title\":\"\""), lines.toString());

        // The replay takes the recording id and the local player's entity id.
        ReplayServer replay = new ReplayServer(id, host.client().player.getId());
        Flashback.openReplay(replay);
        // Tick 90 falls while the song is playing, so its lyric line should be drawn.
        replay.goToReplayTick(90);
        assertTrue(until(host, () -> String.valueOf(host.world()).contains("We folded paper lanterns"), 40), String.valueOf(host.world()));
        assertEquals("Paper Lanterns", MediaManager.getInstance().getCurrentTrack().getTitle());

        // The export runs on while the replay stays paused before the song began.
        replay.setPaused(true);
        replay.goToReplayTick(0);
        // At tick 0 the song has not started, so the replayed track goes away.
        assertTrue(until(host, () -> MediaManager.getInstance().getCurrentTrack() == null, 20), String.valueOf(host.world()));
        Flashback.EXPORT_JOB = new ExportJob(new ExportSettings(110, 150)); // some 5.5 s into the song
        assertTrue(until(host, () -> String.valueOf(host.world()).contains("We folded paper lanterns"), 20), String.valueOf(host.world()));
        // The track counts as playing during the export even though the replay itself is paused.
        assertTrue(MediaManager.getInstance().getCurrentTrack().isPlaying());
    }
}
