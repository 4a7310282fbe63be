/*
 * Plays a tagged WAV in mpv on a private session bus and checks that it reaches the host's HUD
 * widget through MPRIS, and that pausing freezes the position estimate. A second test drives a
 * standalone SessionMediaProvider with two players to check which one it picks. The bus, the first
 * player and the host are set up once in start and shared by both tests.
 */
package com.daltador.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltador.TestHost;
import java.nio.file.Path;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The song mpv plays on a private session bus reaches the host's widget through MPRIS. */
class MprisSessionTest {

    @TempDir
    static Path game;
    static MediaBus media;
    static String mpv;
    static Main host;

    @BeforeAll
    static void start() throws Exception {
        media = new MediaBus();
        // Started before the host so the player is already on the bus when the host first looks.
        mpv = media.play("Glass River", "The Lanterns", "Night Maps", false);
        host = TestHost.start(game);
    }

    @AfterAll
    static void stop() throws Exception {
        // media stays null when the MediaBus constructor throws, for example when a missing tool
        // skips the class.
        if (media != null) media.close();
    }

    /** Ticks the host until the widget's text holds every wanted piece; returns that text. */
    static String widgetShows(String... wanted) throws InterruptedException {
        // Each poll ticks the host once and renders a frame, so the widget is re-read until it
        // shows everything asked for or await times out after 20 s.
        return MediaBus.await(() -> {
            host.tick();
            String text = String.join("|", TestHost.hud(host, TestHost.frame()));
            for (String piece : wanted) if (!text.contains(piece)) return null;
            return text;
        });
    }

    @Test
    void widgetShowsMpvTrackThenPaused() throws Exception {
        // 0:10 is the 10 s length of the generated WAV as the widget prints it.
        widgetShows("Glass River", "The Lanterns", "0:10");
        TrackInfo track = MediaManager.getInstance().getCurrentTrack();
        assertEquals("Night Maps", track.getAlbum());
        // The generated file holds 80 000 samples at 8 000 per second, hence 10 000 ms.
        assertEquals(10_000, track.getDurationMs());
        assertTrue(track.isPlaying() && track.getPositionMs() <= 10_000);

        media.send(mpv, "Pause");
        MediaBus.await(() -> {
            host.tick();
            return MediaManager.getInstance().getCurrentTrack().isPlaying() ? null : true;
        });
        // Taken once the track reports paused; 30 more ticks later the estimate must be within 600
        // ms, so time passing no longer moves it.
        long at = MediaManager.getInstance().getCurrentTrack().getCurrentEstimatedPositionMs(0);
        TestHost.until(host, () -> false, 30);
        assertEquals(at, MediaManager.getInstance().getCurrentTrack().getCurrentEstimatedPositionMs(0), 600);
        // Resumed so the first player is playing again for anything run afterwards.
        media.send(mpv, "Play");
    }

    @Test
    void playingBeatsPausedThenNewestStartWins() throws Exception {
        // The second player starts paused, so the first, still playing, should be the one picked.
        String second = media.play("Second Wind", "Bo Reyes", "Dusk", true);
        // A provider of its own, outside the host, so its choice is read directly from poll.
        SessionMediaProvider provider = new SessionMediaProvider(MprisSession::new);
        provider.start();
        try {
            MediaBus.await(() -> provider.poll() != null && provider.poll().getTitle().equals("Glass River") ? true : null);
            media.send(second, "Play");
            // Once both play, the most recently started one is picked.
            MediaBus.await(() -> provider.poll().getTitle().equals("Second Wind") ? true : null);
            media.send(second, "Pause");
            // Pausing the second brings back the one that is still playing.
            MediaBus.await(() -> provider.poll().getTitle().equals("Glass River") ? true : null);
            assertFalse(provider.poll().getAlbum().isEmpty());
        } finally {
            // In finally so the provider stops even if a wait times out.
            provider.stop();
        }
    }
}
