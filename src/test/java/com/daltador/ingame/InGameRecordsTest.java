package com.daltador.ingame;

import static com.daltador.TestHost.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltador.TestHost;
import com.daltador.media.MediaManager;
import com.daltador.media.TrackInfo;
import gg.moonflower.etched.client.sound.RecordSound;
import java.nio.file.Path;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** With Etched named, a record playing near the player becomes the track and its lyrics show in the world. */
class InGameRecordsTest {

    @TempDir
    static Path game;

    @Test
    void nearbyRecordBecomesTheTrackAndItsLyricsShow() throws Exception {
        Main host = TestHost.start(game, "etched");
        new RecordSound("The Tidewaters", "Paper Lanterns", 40.5, 64, 0.5).play(host.client());
        until(host, () -> false, 10);
        assertNull(MediaManager.getInstance().getCurrentTrack()); // out of hearing range

        new RecordSound("The Tidewaters", "Paper Lanterns", 2.5, 64, 0.5).play(host.client());
        assertTrue(until(host, () -> MediaManager.getInstance().getCurrentTrack() != null, 40), String.valueOf(host.world()));
        TrackInfo track = MediaManager.getInstance().getCurrentTrack();
        assertEquals("The Tidewaters - Paper Lanterns", track.getTrackKey());
        assertTrue(track.isPlaying());
        // The first line starts 4.2 s into the song.
        assertTrue(until(host, () -> String.valueOf(host.world()).contains("We folded paper lanterns"), 200), String.valueOf(host.world()));
    }
}
