/*
 * Looks up album, duration and cover art for two tracks through the stub server's iTunes and
 * Deezer search endpoints and compares the cover bytes with the PNG resources the stub serves.
 */
package com.daltador.media;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubserver.StubServer;

import java.io.InputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** TrackMetadata against the stub server's iTunes and Deezer searches. */
class TrackMetadataServerTest {

    @BeforeAll
    static void start() throws Exception {
        // Only started here; the lookups below reach it on their own.
        StubServer.shared();
    }

    @Test
    void itunesOrElseDeezerFillsAlbumDurationAndCover() throws Exception {
        TrackMetadata meta = lookup("Paper Lanterns", "The Tidewaters");
        assertEquals("Low Harbour", meta.album(""));
        assertEquals(96_000, meta.durationMs(0));
        assertArrayEquals(cover("low-harbour.png"), meta.artwork());

        // The first source has no match here, so the second answers, and its 88 s duration is
        // converted to 88 000 ms.
        meta = lookup("Copper Sky", "Mira Vance & Jonah Reed"); // not in iTunes; Deezer gives seconds
        assertEquals("Night Service", meta.album(""));
        assertEquals(88_000, meta.durationMs(0));
        assertArrayEquals(cover("night-service.png"), meta.artwork());
    }

    /** Starts a lookup for a track without album, duration or cover and waits for the cover. */
    private static TrackMetadata lookup(String title, String artist) throws InterruptedException {
        TrackMetadata meta = new TrackMetadata();
        // Empty album and zero duration leave all three fields to the lookup.
        meta.beginLookup(TrackInfo.keyOf(artist, title), title, artist, "", 0);
        // Polls every 20 ms for up to 250 rounds, about 5 s; on timeout it returns anyway so the
        // assertions report what is missing.
        for (int i = 0; i < 250 && meta.artwork() == null; i++) Thread.sleep(20);
        return meta;
    }

    private static byte[] cover(String name) throws Exception {
        // The same cover files the stub server serves, read from its resources.
        try (InputStream in = StubServer.class.getResourceAsStream("covers/" + name)) {
            return in.readAllBytes();
        }
    }
}
