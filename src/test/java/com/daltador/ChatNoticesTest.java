/*
 * Checks that three failure notices reach chat only while lyrics are shown, and each only once. It
 * starts the host with the lyrics site down and a shader pack set, then runs sixty ticks with
 * lyrics off and sixty with them on, reading chat from standard output.
 */
package com.daltador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.daltador.config.LyricsConfig;
import com.daltador.media.TrackInfo;
import java.nio.file.Path;
import net.irisshaders.iris.Iris;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubserver.StubServer;

/** No media bus, the lyrics site down and a shader pack: each notice reaches chat once, and only with lyrics on. */
class ChatNoticesTest {

    @TempDir
    static Path game;

    @Test
    void eachNoticeOnceOnlyWithLyricsOn() throws Exception {
        // The finally block sets this back to 0, 0, so later tests using the shared stub server
        // find it working.
        StubServer.shared().outage("", 60, 60);
        Main host = TestHost.start(game, "iris"); // the test bus address has no daemon behind it
        TestHost.playing(new TrackInfo("Paper Lanterns", "The Tidewaters", "", 96_000, 0, true, null, null, System.currentTimeMillis()));
        Iris.setShaderPack("Soft Dusk");
        LyricsConfig config = LyricsConfig.getInstance();
        config.lyricsFont = "POPPINS";
        config.showLyrics = false;

        try {
            // The condition is always false, so this runs all 60 ticks, about three seconds at 50
            // ms each.
            String hidden = TestHost.out(() -> TestHost.until(host, () -> false, 60));
            assertFalse(hidden.contains("[CHAT]"), hidden);
            config.showLyrics = true;
            String chat = TestHost.out(() -> TestHost.until(host, () -> false, 60));
            for (String notice : new String[]{"media bus", "lyrics site", "shader pack"}) {
                // Splitting with limit -1 keeps trailing pieces, so pieces minus one is the count:
                // "a X b X" split on "X" gives three pieces, two matches.
                assertEquals(1, chat.split(notice, -1).length - 1, notice + " in\n" + chat);
            }
        } finally {
            StubServer.shared().outage("", 0, 0);
        }
    }
}
