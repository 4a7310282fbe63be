/*
 * Checks the host's usage ping against the shared stub server: with sharing off, 20 ticks send
 * nothing; once it is on, one ping arrives within 100 ticks, and 20 further ticks add no second
 * ping.
 */
package com.daltador.lyrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltador.TestHost;
import com.daltador.config.LyricsConfig;
import java.nio.file.Path;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubserver.StubServer;

/** The usage ping goes out from the host's tick only with sharing on, and once per interval. */
class PresenceTest {

    @TempDir
    static Path game;

    @Test
    void pingsOncePerIntervalOnlyWhenSharing() throws Exception {
        StubServer server = StubServer.shared();
        Main host = TestHost.start(game);
        LyricsConfig.getInstance().shareUsageStats = false;
        // A condition that never holds just runs the full 20 ticks.
        TestHost.until(host, () -> false, 20);
        assertEquals(0, server.pings().size());
        LyricsConfig.getInstance().shareUsageStats = true;
        // Sharing is turned on mid-run, so the ping must follow from a later tick rather than from
        // startup.
        assertTrue(TestHost.until(host, () -> !server.pings().isEmpty(), 100));
        TestHost.until(host, () -> false, 20);
        // Still one ping after 20 more ticks, so the interval is longer than that.
        assertEquals(1, server.pings().size());
        assertEquals("linux", server.pings().get(0).get("os").getAsString());
    }
}
