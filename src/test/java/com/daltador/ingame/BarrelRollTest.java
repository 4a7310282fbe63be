/*
 * Starts the host with Do a Barrel Roll named and a track playing, and waits up to 200 rounds for
 * lyrics to load. It then renders the same world line twice, once before and once after the
 * player's roll is set to 90 degrees. The two rendered entries must differ.
 */
package com.daltador.ingame;

import com.daltador.TestHost;
import com.daltador.config.LyricsConfig;
import com.daltador.lyrics.LyricsService;
import com.daltador.media.TrackInfo;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

/** With Do a Barrel Roll loaded, the camera roll turns the 3D lyrics about the view. */
class BarrelRollTest {
    @TempDir
    static Path game;

    static String line(Main host) {
        host.render();
        // Renders a frame and returns the world text entry for the line starting "And wrote" at
        // order 0; it throws if none was drawn.
        return host.world().stream().filter(r -> r.startsWith("text order=0 \"And wrote")).findFirst().orElseThrow();
    }

    @Test
    void cameraRollTurnsTheWorldLyrics() throws Exception {
        Main host = TestHost.start(game, "do_a_barrel_roll");
        TestHost.playing(new TrackInfo("Paper Lanterns", "The Tidewaters", "Low Harbour", 96_400, 12_000, false,
                null, null, 0));
        TestHost.until(host, () -> !LyricsService.getInstance().lyrics().isEmpty(), 200);
        LyricsConfig.getInstance().rollWithCamera = false;
        // With animation off, the line should not change between frames on its own, so a
        // difference can come only from the roll.
        LyricsConfig.getInstance().appearAnimation = "NONE";
        String level = line(host);
        host.client().player.doABarrelRoll$setRoll(90f);
        // The mod reads back the roll the player entity holds.
        assertEquals(90f, BarrelRoll.roll());
        assertNotEquals(level, line(host));
    }
}
