/*
 * Checks the font swap and the glow pipeline with Iris loaded and a song playing with loaded
 * lyrics. Without a shader pack, soft glow is submitted with the through-walls type. After a pack
 * is set and frames run, the chosen font must still read MONTSERRAT in the config while
 * ShaderFonts reports swapping. The output must name "shader" exactly once, and the glow must
 * switch to the plain daltador_glow type.
 */
package com.daltador.render;

import com.daltador.TestHost;
import com.daltador.config.LyricsConfig;
import com.daltador.lyrics.LyricsService;
import com.daltador.media.TrackInfo;
import net.irisshaders.iris.Iris;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** With Iris loaded and a shader pack on: the font swap and its one chat notice, glow held for the translucent pass. */
class ShaderCompatTest {
    @TempDir
    static Path game;

    @Test
    void packSwapsTheFontOnceWithANoticeAndHoldsTheGlow() throws Exception {
        Main host = TestHost.start(game, "iris");
        TestHost.playing(new TrackInfo("Paper Lanterns", "The Tidewaters", "Low Harbour", 96_400, 12_000, false,
                null, null, System.currentTimeMillis()));
        TestHost.until(host, () -> !LyricsService.getInstance().lyrics().isEmpty(), 200);
        LyricsConfig cfg = LyricsConfig.getInstance();
        cfg.lyricsFont = "MONTSERRAT";
        cfg.glowMode = "SOFT";
        host.render();
        // Before a pack is active, soft glow must use the through-walls geometry type.
        assertTrue(String.join("\n", host.world()).contains("type=daltador_glow_through_walls"));

        Iris.setShaderPack("Complementary");
        Thread.sleep(600); // the pack state is probed at most twice a second
        String chat = TestHost.out(() -> {
            for (int i = 0; i < 10; i++) {
                host.render();
                host.tick();
            }
        });
        // The swapped font is only used while a frame is drawn, so the config value must be back
        // to MONTSERRAT.
        assertEquals("MONTSERRAT", cfg.lyricsFont, "the player's font is put back after each frame");
        assertTrue(ShaderFonts.swapping(cfg));
        // split with limit -1 keeps trailing empty parts, so the part count minus one is how often
        // "shader" appears. Over ten frames it must appear exactly once.
        assertEquals(1, chat.split("shader", -1).length - 1, chat);
        String world = String.join("\n", host.world());
        assertTrue(world.contains("And wrote"), world);
        // The trailing space after daltador_glow rules out longer type names. No through-walls
        // glow may remain while the pack is on.
        assertTrue(world.contains("geometry order=0 type=daltador_glow ") && !world.contains("glow_through_walls"), world);
    }
}
