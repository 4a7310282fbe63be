package com.daltador.lyrics;

import com.daltador.config.LyricsConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import stubserver.StubServer;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** LrclibClient against the stub server (its settings are set before LrclibClient loads). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LrclibClientServerTest {

    @TempDir
    static Path game;
    static StubServer server;

    @BeforeAll
    static void start() throws Exception {
        FabricLoader.getInstance().setGameDir(game);
        server = StubServer.shared();
    }

    @Test
    void exactGetFindsTheSyncedLyrics() throws Exception {
        String lrc = LrclibClient.fetchSynced("The Tidewaters", "Paper Lanterns", "Low Harbour", 96_400);
        assertTrue(lrc.startsWith("[00:04.20]We folded paper lanterns by the pier\n"), lrc);
    }

    @Test
    void channelUploadIsFoundBySearchAfterTheExactGetMisses() throws Exception {
        String lrc = LrclibClient.fetchSynced("TidewatersVEVO",
                "The Tidewaters - Salt on the Window (Official Video)", "", 0);
        assertTrue(lrc.contains("]There's salt on the window"), lrc);
    }

    @Test
    void unknownSongGivesNothing() throws Exception {
        assertNull(LrclibClient.fetchSynced("Nobody Here", "No Such Song", "", 200_000));
    }

    @Test
    void manualLinkFetchesByIdAndAnUnknownIdGivesNothing() throws Exception {
        assertTrue(LrclibClient.fetchById(LyricsLinks.parse("https://lrclib.net/api/get/203"))
                .contains("]Midnight on the northbound line"));
        assertNull(LrclibClient.fetchById(999));
    }

    @Test
    void pingAndLinkReportGoOutOnlyWhileUsageSharingIsOn() {
        int pings = server.pings().size(), links = server.links().size();
        LyricsConfig.getInstance().shareUsageStats = false;
        LrclibClient.ping(true);
        LrclibClient.reportLink("Mira Vance", "Northbound (Live)", null, 135_400, 203);
        assertEquals(pings, server.pings().size());
        assertEquals(links, server.links().size());

        LyricsConfig.getInstance().shareUsageStats = true;
        LrclibClient.ping(true);
        LrclibClient.reportLink("Mira Vance", "Northbound (Live)", null, 135_400, 203);
        assertEquals(pings + 1, server.pings().size());
        assertTrue(server.pings().get(pings).get("playing").getAsBoolean());
        assertEquals(links + 1, server.links().size());
        JsonObject link = server.links().get(0).deepCopy();
        assertTrue(link.remove("install").getAsString().matches("[0-9a-f-]{36}"));
        assertEquals("linux", link.remove("os").getAsString());
        assertEquals(JsonParser.parseString(
                "{artist: 'Mira Vance', title: 'Northbound (Live)', album: '', duration: 135, id: 203}"), link);
    }

    /** Last: afterwards our server is left alone for minutes, and LRCLIB for the Retry-After. */
    @Test
    @Order(Integer.MAX_VALUE)
    void serverOutageWithRetryAfterIsReportedAsUnavailable() {
        server.outage("", 10, 4);
        try {
            LrclibClient.UnavailableException down = assertThrows(LrclibClient.UnavailableException.class,
                    () -> LrclibClient.fetchSynced("Mira Vance", "Copper Sky", "", 0));
            assertEquals(4_000, down.retryAfterMs());
        } finally {
            server.outage("", 0, 0);
        }
    }
}
