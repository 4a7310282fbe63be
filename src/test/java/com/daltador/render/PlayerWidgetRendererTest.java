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
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubserver.StubServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The now-playing widget as the HUD element draws it: hint, card with art and times, status, styles. */
class PlayerWidgetRendererTest {
    @TempDir
    static Path game;
    static volatile TrackInfo song;
    static BufferedImage frame;

    static String hud(Main host) {
        frame = new BufferedImage(854, 480, BufferedImage.TYPE_INT_ARGB);
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(frame, 1);
        HudElementRegistry.elements().get(Identifier.fromNamespaceAndPath("daltador", "player_widget"))
                .render(g, host.client().getDeltaTracker());
        return String.join("\n", g.texts());
    }

    @Test
    void hintThenCardWithArtAndTimesThenStatusInEveryStyle() throws Exception {
        StubServer.shared();
        Main host = Main.start(game, List.of());
        MediaManager.getInstance().addFirst(new MediaProvider() {
            public void start() {}
            public TrackInfo poll() { return song; }
            public void stop() {}
        });
        LyricsConfig cfg = LyricsConfig.getInstance();
        cfg.showLyrics = false;
        cfg.widgetChangeAnim = "NONE";
        assertTrue(hud(host).contains("No music yet"));

        BufferedImage cover = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = cover.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(cover, "png", png);
        song = new TrackInfo("Paper Lanterns", "The Tidewaters", "Low Harbour", 96_400, 14_000, false,
                png.toByteArray(), null, System.currentTimeMillis());
        for (int i = 0; i < 5; i++) host.tick();
        String card = hud(host);
        for (String shown : List.of("Paper Lanterns", "The Tidewaters", "0:14", "1:36")) {
            assertTrue(card.contains(shown), card);
        }
        int art = frame.getRGB(33, 33);
        assertTrue((art >> 16 & 0xFF) > 0x80 && (art >> 8 & 0xFF) < 0x40, "album art: " + Integer.toHexString(art));
        assertTrue(cfg.seenMusic);
        song = null;
        for (int i = 0; i < 5; i++) host.tick();
        assertEquals("", hud(host), "no hint once music was seen");

        cfg.showLyrics = true;
        song = new TrackInfo("Unheard Tune", "Nobody", "", 60_000, 1_000, false, null, null, System.currentTimeMillis());
        for (int i = 0; i < 200 && LyricsService.getInstance().status() != LyricsService.Status.MISSING; i++) {
            host.tick();
            Thread.sleep(20);
        }
        for (String style : List.of("CARD", "COMPACT", "MINIMAL")) {
            cfg.widgetStyle = style;
            String drawn = hud(host);
            assertTrue(drawn.contains("Unheard Tune") && drawn.contains("No lyrics found"), style + ": " + drawn);
        }
    }
}
