/*
 * Drives LyricsService through the host's tick: setting the shared playing reference stands in for
 * a media player, and each tick hands a new track to the service, which fetches from the stub
 * server and writes a cache file. The tests run in @Order and build on one another: the outage
 * test leaves "Salt on the Window" playing, and the link test relinks that same track. Helpers
 * wrap ticking with a 400-tick limit, reading the first lyric line and listing the cache
 * directory.
 */
package com.daltador.lyrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltador.TestHost;
import com.daltador.media.TrackInfo;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import stubserver.StubServer;

/** The host's tick hands each new track to LyricsService, which fetches from the stub server. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LyricsServiceTest {

    @TempDir
    static Path game;
    static Main host;
    static StubServer server;
    static AtomicReference<TrackInfo> playing;
    static final LyricsService lyrics = LyricsService.getInstance();

    @BeforeAll
    static void start() throws Exception {
        // The stub server starts before the host so the host's lyrics requests have somewhere to
        // go.
        server = StubServer.shared();
        host = TestHost.start(game);
        // The returned reference is what the host reads as the current track; play swaps it to
        // change songs.
        playing = TestHost.playing(null);
    }

    static void play(String artist, String title) {
        // Zero duration and position, playing, stamped now: only artist and title identify the
        // track.
        playing.set(new TrackInfo(title, artist, "", 0, 0, true, null, null, System.currentTimeMillis()));
    }

    static void tickUntil(BooleanSupplier done) throws InterruptedException {
        // On timeout the failure message carries the service's status to show where it stalled.
        assertTrue(TestHost.until(host, done, 400), "status " + lyrics.status());
    }

    static String firstLine() {
        return lyrics.lyrics().lines().get(0).text();
    }

    static List<String> cache() throws Exception {
        try (Stream<Path> files = Files.list(game.resolve("config/daltador/cache3"))) {
            // Sorted so the two files can be checked by index: "Nobody Known" sorts before "The
            // Tidewaters".
            return files.map(f -> f.getFileName().toString()).sorted().toList();
        }
    }

    @Test
    @Order(1)
    void newTrackIsFetchedAndCachedAndAMissingOneMarked() throws Exception {
        play("The Tidewaters", "Paper Lanterns");
        tickUntil(() -> lyrics.status() == LyricsService.Status.READY);
        assertEquals("We folded paper lanterns by the pier", firstLine());
        play("Nobody Known", "A Song Nobody Wrote");
        tickUntil(() -> lyrics.status() == LyricsService.Status.MISSING);
        assertTrue(lyrics.lyrics().isEmpty());
        List<String> cached = cache();
        assertEquals(2, cached.size(), cached.toString());
        // A track with no lyrics is cached as a .lrc.none marker, so it is not fetched again; both
        // names carry a 12-character suffix after the track key.
        assertTrue(cached.get(0).matches("Nobody Known - A Song Nobody Wrote-\\w{12}\\.lrc\\.none"), cached.toString());
        assertTrue(cached.get(1).matches("The Tidewaters - Paper Lanterns-\\w{12}\\.lrc"), cached.toString());
    }

    @Test
    @Order(2)
    void outageIsRetriedAndToldOnce() throws Exception {
        // Output printed during the run is captured so chat messages can be counted.
        String seen = TestHost.out(() -> {
            // The outage makes the first fetch fail, so the service must pass through RETRYING
            // before reaching READY.
            server.outage("", 5, 1);
            play("The Tidewaters", "Salt on the Window");
            tickUntil(() -> lyrics.status() == LyricsService.Status.RETRYING);
            tickUntil(() -> lyrics.status() == LyricsService.Status.READY);
        });
        assertEquals("There's salt on the window, there's sand in the hall", firstLine());
        // Counts chat lines mentioning the lyrics site: split with limit -1 keeps a trailing empty
        // piece, so pieces minus one is the match count even when the last match ends the text;
        // exactly one notice is expected despite the retries.
        assertEquals(1, seen.split("\\[CHAT].*lyrics site", -1).length - 1, seen);
    }

    @Test
    @Order(3)
    void manualLinkReplacesTheMatch() throws Exception {
        // Id 203 is taken from the pasted link and replaces the automatic match for the current
        // track.
        assertEquals(LyricsService.LinkResult.LINKED, lyrics.linkCurrent("https://lrclib.net/api/get/203"));
        // The first line changing to "Midnight..." shows the linked lyrics were fetched, not the
        // old match.
        tickUntil(() -> lyrics.status() == LyricsService.Status.READY && firstLine().startsWith("Midnight"));
        assertEquals(203, lyrics.currentLink());
        tickUntil(() -> !server.links().isEmpty());
        // The link report names the track that was playing when the link was made, left by the
        // previous test.
        assertEquals("Salt on the Window", server.links().get(0).get("title").getAsString());
    }
}
