/*
 * Exercises LrclibClient against the shared stub server: the search fallback after an exact lookup
 * misses, link reports gated by the usage-sharing setting, a failed TLS handshake, and a server
 * outage carrying Retry-After. The outage test is pinned last with @Order because it leaves
 * sources backed off, while the others keep JUnit's default order, which comes before
 * Integer.MAX_VALUE. The tests share one host, game directory and stub server started once in
 * start.
 */
package com.daltador.lyrics;

import com.daltador.TestHost;
import com.daltador.config.LyricsConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import stubserver.StubServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** LrclibClient's rules against the stub server beyond the plain fetch that LyricsServiceTest follows. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LrclibClientServerTest {

    /**
     * One game directory for the whole class, so config written by the host persists across tests.
     */
    @TempDir
    static Path game;
    static StubServer server;

    @BeforeAll
    static void start() throws Exception {
        // The host must be up before any LrclibClient call, since config such as shareUsageStats
        // is read through it.
        TestHost.start(game);
        server = StubServer.shared();
    }

    @Test
    void channelUploadIsFoundBySearchAfterTheExactGetMisses() throws Exception {
        // A channel-style artist and a decorated video title are not found by the exact get, so
        // the lyrics must come from the search; empty album and zero duration give it nothing else
        // to match on.
        String lrc = LrclibClient.fetchSynced("TidewatersVEVO",
                "The Tidewaters - Salt on the Window (Official Video)", "", 0);
        // The "]" before the text shows the line follows a timestamp, so synced LRC came back
        // rather than plain lyrics.
        assertTrue(lrc.contains("]There's salt on the window"), lrc);
    }

    @Test
    void linkReportGoesOutOnlyWhileUsageSharingIsOn() {
        // With sharing off the report must not reach the stub server at all.
        LyricsConfig.getInstance().shareUsageStats = false;
        LrclibClient.reportLink("Mira Vance", "Northbound (Live)", null, 135_400, 203);
        assertEquals(0, server.links().size());

        LyricsConfig.getInstance().shareUsageStats = true;
        LrclibClient.reportLink("Mira Vance", "Northbound (Live)", null, 135_400, 203);
        assertEquals(1, server.links().size());
        // A copy is taken so removing fields does not alter the server's recorded report.
        JsonObject link = server.links().get(0).deepCopy();
        // The install id is compared by shape only (36 hex digits and dashes) because it differs
        // per run; removing it and os leaves fields with fixed values.
        assertTrue(link.remove("install").getAsString().matches("[0-9a-f-]{36}"));
        assertEquals("linux", link.remove("os").getAsString());
        // The null album goes out as an empty string, and 135 400 ms becomes 135 whole seconds.
        // Gson's lenient parser accepts the single quotes and bare keys here.
        assertEquals(JsonParser.parseString(
                "{artist: 'Mira Vance', title: 'Northbound (Live)', album: '', duration: 135, id: 203}"), link);
    }

    /** A server that answers in plain HTTP where TLS is expected. */
    @Test
    void tlsFailureAgainstOurServerIsUnavailableAndStaysOnHttps() throws Exception {
        // Port 0 picks a free loopback port; the listener answers in plain HTTP, so any TLS client
        // handshake against it fails.
        try (ServerSocket plain = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Thread answer = new Thread(() -> {
                while (true) {
                    // Each connection gets one canned 400 reply and is closed; when the listener
                    // closes at the end of the try block, accept throws and the thread returns.
                    try (Socket client = plain.accept()) {
                        client.getOutputStream().write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n".getBytes());
                    } catch (IOException closed) {
                        return;
                    }
                }
            });
            // Daemon so a thread still blocked in accept cannot keep the JVM alive.
            answer.setDaemon(true);
            answer.start();
            String https = "https://127.0.0.1:" + plain.getLocalPort() + "/ours";
            LrclibClient.Source ours = new LrclibClient.Source(https, true);
            assertThrows(LrclibClient.UnavailableException.class,
                    () -> LrclibClient.get(ours, ours.base + "/api/get?artist_name=Mira+Vance&track_name=Copper+Sky"));
            // The failure must not rewrite the source's base to another scheme: it stays the https
            // address given.
            assertEquals(https, ours.base);
        }
    }

    /** Last: afterwards our server is left alone for minutes, and LRCLIB for the Retry-After. */
    @Test
    @Order(Integer.MAX_VALUE)
    void serverOutageWithRetryAfterIsReportedAsUnavailable() {
        // The stub serves an outage with Retry-After, and fetchSynced must surface it as
        // UnavailableException carrying the wait in milliseconds.
        server.outage("", 10, 4);
        try {
            LrclibClient.UnavailableException down = assertThrows(LrclibClient.UnavailableException.class,
                    () -> LrclibClient.fetchSynced("Mira Vance", "Copper Sky", "", 0));
            assertEquals(4_000, down.retryAfterMs());
        } finally {
            // In finally so the shared stub server is back to normal even when an assertion fails.
            server.outage("", 0, 0);
        }
    }
}
