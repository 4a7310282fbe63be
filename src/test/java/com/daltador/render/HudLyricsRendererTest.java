package com.daltador.render;

import com.daltador.config.LyricsConfig;
import com.daltador.lyrics.LyricsService;
import com.daltador.media.MediaManager;
import com.daltador.media.MediaProvider;
import com.daltador.media.TrackInfo;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.main.Main;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import stubserver.StubServer;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** HUD lyrics drawn by the mod's HUD element while a song plays, at a held position. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class HudLyricsRendererTest {
    @TempDir
    static Path game;
    static Main host;
    static volatile TrackInfo song;

    @BeforeAll
    static void start() throws Exception {
        StubServer.shared();
        host = Main.start(game, List.of());
        MediaManager.getInstance().addFirst(new MediaProvider() {
            public void start() {}
            public TrackInfo poll() { return song; }
            public void stop() {}
        });
        LyricsConfig cfg = LyricsConfig.getInstance();
        cfg.lyricsDisplay = "HUD";
        cfg.showPreviousLine = true;
        cfg.showInstrumentalCountdown = true;
        at(14_000);
        for (int i = 0; i < 200 && LyricsService.getInstance().lyrics().isEmpty(); i++) {
            host.tick();
            Thread.sleep(20);
        }
    }

    /** The song paused at {@code ms}, seen by the next polls. */
    static void at(long ms) {
        song = new TrackInfo("Northbound Static", "Mira Vance", "Night Service", 132_000, ms, false, null, null,
                System.currentTimeMillis());
        for (int i = 0; i < 5; i++) host.tick();
    }

    static String hud() {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(new BufferedImage(854, 480, BufferedImage.TYPE_INT_ARGB), 1);
        HudElementRegistry.elements().get(Identifier.fromNamespaceAndPath("daltador", "player_widget"))
                .render(g, host.client().getDeltaTracker());
        // Effects draw letter by letter: spacing and spacer glyphs are dropped to read the words.
        return String.join("", g.texts()).replaceAll("[\\s\\uE000-\\uF8FF]", "");
    }

    @Test
    void drawsTheLineThenThePreviousOneAndCountsDownInBreaks() {
        String line = hud();
        assertTrue(line.contains("station"), line);
        PlayerWidgetRenderer.Box bottom = HudLyricsRenderer.bounds();
        assertTrue(bottom.y() > 240, "bottom by default: " + bottom);

        at(19_000);
        String both = hud();
        assertTrue(both.contains("Everyname") && both.contains("station"), both);

        at(26_000); // the blank line at 0:23 opens a marked break
        String gap = hud();
        assertTrue(gap.contains("\u2022\u2022\u2022\u2022\u2022"), gap);

        LyricsConfig.getInstance().lyricsDisplay = "WORLD";
        assertFalse(hud().contains("\u2022"));
        assertNull(HudLyricsRenderer.bounds());
        LyricsConfig.getInstance().lyricsDisplay = "HUD";
    }

    @Test
    void effectsLayoutAndPositionKeepTheWords() {
        LyricsConfig cfg = LyricsConfig.getInstance();
        cfg.lyricsAnimation = "WAVE";
        cfg.idleAnimation = "FLOAT";
        cfg.colorMode = "GRADIENT";
        cfg.lyricsGlowEffect = true;
        cfg.glowMode = "SOFT";
        cfg.textSparkle = true;
        cfg.layoutMode = "SCATTER";
        cfg.hudPosition = "TOP";
        at(34_000);
        String words = hud();
        assertTrue(words.contains("speaker"), words);
        assertTrue(HudLyricsRenderer.bounds().y() < 100, "top: " + HudLyricsRenderer.bounds());
    }
}
