package com.daltador.lyrics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltador.config.LyricsConfig;
import java.nio.file.Path;
import java.util.List;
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
        Main host = Main.start(game, List.of());
        LyricsConfig.getInstance().shareUsageStats = false;
        ticks(host, 20);
        assertEquals(0, server.pings().size());
        LyricsConfig.getInstance().shareUsageStats = true;
        ticks(host, 60);
        assertEquals(1, server.pings().size());
        assertEquals("linux", server.pings().get(0).get("os").getAsString());
    }

    static void ticks(Main host, int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            host.tick();
            Thread.sleep(50);
        }
    }
}
