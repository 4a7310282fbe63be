/*
 * Draws the HUD into a fresh frame and joins the HUD text the host reports. The checks cover the
 * "No music yet" hint, the card with title, artist, times and cover pixels, and the empty HUD once
 * seenMusic is set. They also cover the "No lyrics found" status in every widget style. Lyrics are
 * off and the change animation is NONE while the card is checked, so the card shows at once and
 * nothing else is drawn.
 */
package com.daltador.render;

import com.daltador.TestHost;
import com.daltador.config.LyricsConfig;
import com.daltador.lyrics.LyricsService;
import com.daltador.media.TrackInfo;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The now-playing widget as the HUD element draws it: hint, card with art and times, status, styles. */
class PlayerWidgetRendererTest {
    @TempDir
    static Path game;
    static BufferedImage frame;

    /**
     * Each call stores the new frame in the static field, so the pixel check reads the frame drawn
     * by the latest hud() call.
     */
    static String hud(Main host) {
        frame = TestHost.frame();
        return String.join("\n", TestHost.hud(host, frame));
    }

    @Test
    void hintThenCardWithArtAndTimesThenStatusInEveryStyle() throws Exception {
        Main host = TestHost.start(game);
        AtomicReference<TrackInfo> song = TestHost.playing(null);
        LyricsConfig cfg = LyricsConfig.getInstance();
        cfg.showLyrics = false;
        cfg.widgetChangeAnim = "NONE";
        assertTrue(hud(host).contains("No music yet"));

        song.set(new TrackInfo("Paper Lanterns", "The Tidewaters", "Low Harbour", 96_400, 14_000, false,
                TestHost.png(0xFF0000), null, System.currentTimeMillis()));
        for (int i = 0; i < 5; i++) host.tick();
        String card = hud(host);
        // 14_000 ms shows as 0:14, and 96_400 ms is 96 s, which shows as 1:36.
        for (String shown : List.of("Paper Lanterns", "The Tidewaters", "0:14", "1:36")) {
            assertTrue(card.contains(shown), card);
        }
        // The cover is a pure red PNG, so the pixel at (33, 33) must be strongly red with little
        // green.
        int art = frame.getRGB(33, 33);
        assertTrue((art >> 16 & 0xFF) > 0x80 && (art >> 8 & 0xFF) < 0x40, "album art: " + Integer.toHexString(art));
        assertTrue(cfg.seenMusic);
        song.set(null);
        for (int i = 0; i < 5; i++) host.tick();
        // Once seenMusic is set, no song means an empty HUD rather than the hint.
        assertEquals("", hud(host), "no hint once music was seen");

        cfg.showLyrics = true;
        song.set(new TrackInfo("Unheard Tune", "Nobody", "", 60_000, 1_000, false, null, null, System.currentTimeMillis()));
        // No lyrics exist for this track, so the test waits for the MISSING status before checking
        // the styles.
        TestHost.until(host, () -> LyricsService.getInstance().status() == LyricsService.Status.MISSING, 200);
        for (String style : List.of("CARD", "COMPACT", "MINIMAL")) {
            cfg.widgetStyle = style;
            String drawn = hud(host);
            assertTrue(drawn.contains("Unheard Tune") && drawn.contains("No lyrics found"), style + ": " + drawn);
        }
    }
}
