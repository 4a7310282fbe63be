package com.daltador.render;

import com.daltador.config.LyricsConfig;
import com.daltador.lyrics.LyricsService;
import com.daltador.media.MediaManager;
import com.daltador.media.MediaProvider;
import com.daltador.media.TrackInfo;
import net.irisshaders.iris.Iris;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubserver.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** With Iris loaded and a shader pack on: the font swap and its one chat notice, glow held for the translucent pass. */
class ShaderCompatTest {
    @TempDir
    static Path game;

    @Test
    void packSwapsTheFontOnceWithANoticeAndHoldsTheGlow() throws Exception {
        StubServer.shared();
        Main host = Main.start(game, List.of("iris"));
        TrackInfo song = new TrackInfo("Paper Lanterns", "The Tidewaters", "Low Harbour", 96_400, 12_000, false,
                null, null, System.currentTimeMillis());
        MediaManager.getInstance().addFirst(new MediaProvider() {
            public void start() {}
            public TrackInfo poll() { return song; }
            public void stop() {}
        });
        for (int i = 0; i < 200 && LyricsService.getInstance().lyrics().isEmpty(); i++) {
            host.tick();
            Thread.sleep(20);
        }
        LyricsConfig cfg = LyricsConfig.getInstance();
        cfg.lyricsFont = "MONTSERRAT";
        cfg.glowMode = "SOFT";
        host.render();
        assertTrue(String.join("\n", host.world()).contains("type=daltador_glow_through_walls"));

        Iris.setShaderPack("Complementary");
        Thread.sleep(600); // the pack state is probed at most twice a second
        PrintStream out = System.out;
        ByteArrayOutputStream chat = new ByteArrayOutputStream();
        System.setOut(new PrintStream(chat, true));
        try {
            for (int i = 0; i < 10; i++) {
                host.render();
                host.tick();
            }
        } finally {
            System.setOut(out);
        }
        assertEquals("MONTSERRAT", cfg.lyricsFont, "the player's font is put back after each frame");
        assertTrue(ShaderFonts.swapping(cfg));
        assertEquals(1, chat.toString().split("shader", -1).length - 1, chat.toString());
        String world = String.join("\n", host.world());
        assertTrue(world.contains("And wrote"), world);
        assertTrue(world.contains("geometry order=0 type=daltador_glow ") && !world.contains("glow_through_walls"), world);
    }
}
