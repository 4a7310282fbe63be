/*
 * Renders the HUD lyrics of paused songs at chosen positions and reads back the drawn text. The
 * tests run in method-name order and share config: the first restores HUD mode after switching it
 * away, the second's effect and TOP settings stay on for the third, and the third leaves
 * romanization off. The song is held paused so its position stays where at put it.
 */
package com.daltador.render;

import com.daltador.TestHost;
import com.daltador.config.LyricsConfig;
import com.daltador.lyrics.LyricsService;
import com.daltador.media.TrackInfo;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** HUD lyrics drawn by the mod's HUD element while a song plays, at a held position. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class HudLyricsRendererTest {
    @TempDir
    static Path game;
    static Main host;
    static AtomicReference<TrackInfo> song;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(game);
        song = TestHost.playing(null);
        LyricsConfig cfg = LyricsConfig.getInstance();
        // HUD mode with the previous line and break countdown on, as the first test's checks need.
        cfg.lyricsDisplay = "HUD";
        cfg.showPreviousLine = true;
        cfg.showInstrumentalCountdown = true;
        at(14_000);
        // Waits until the lyrics for this song have loaded before any test reads the HUD.
        TestHost.until(host, () -> !LyricsService.getInstance().lyrics().isEmpty(), 200);
    }

    /** The song paused at {@code ms}, seen by the next polls. */
    static void at(long ms) {
        // Paused, so the estimated position stays at ms however long the test takes.
        song.set(new TrackInfo("Northbound Static", "Mira Vance", "Night Service", 132_000, ms, false, null, null,
                System.currentTimeMillis()));
        // Five ticks let the host's polling pick up the new track state before the HUD is read.
        for (int i = 0; i < 5; i++) host.tick();
    }

    static String hud() {
        // Effects draw letter by letter: spacing and spacer glyphs are dropped to read the words.
        return String.join("", TestHost.hud(host, TestHost.frame())).replaceAll("[\\s\\uE000-\\uF8FF]", "");
    }

    @Test
    void drawsTheLineThenThePreviousOneAndCountsDownInBreaks() {
        String line = hud();
        assertTrue(line.contains("station"), line);
        // The box bounds the drawn lyrics; with no position set it sits low on the screen.
        PlayerWidgetRenderer.Box bottom = HudLyricsRenderer.bounds();
        assertTrue(bottom.y() > 240, "bottom by default: " + bottom);

        at(19_000);
        String both = hud();
        // At 19 s the line from 14 s is still shown as the previous line.
        assertTrue(both.contains("Everyname") && both.contains("station"), both);

        at(26_000); // the blank line at 0:23 opens a marked break
        String gap = hud();
        // Inside a break the countdown is drawn as bullet characters.
        assertTrue(gap.contains("\u2022\u2022\u2022\u2022\u2022"), gap);

        LyricsConfig.getInstance().lyricsDisplay = "WORLD";
        // In WORLD mode nothing is drawn on the HUD and the lyrics have no screen box.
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
        // At 34 s, with every effect and the scatter layout on, the word must still read through
        // once spacers are stripped.
        at(34_000);
        String words = hud();
        assertTrue(words.contains("speaker"), words);
        // TOP moves the box to the upper part of the screen.
        assertTrue(HudLyricsRenderer.bounds().y() < 100, "top: " + HudLyricsRenderer.bounds());
    }

    @Test
    void sinhalaAndThaanaLinesAreRomanizedUnlessSwitchedOff() throws InterruptedException {
        LyricsConfig cfg = LyricsConfig.getInstance();
        song.set(new TrackInfo("Two Shores", "Nadee Perera", "", 0, 8_000, false, null, null, System.currentTimeMillis()));
        // A new song must be fetched first, hence the 200-tick limit; its Sinhala line at 8 s is
        // shown romanized by default.
        assertTrue(TestHost.until(host, () -> hud().contains("muhudata"), 200), hud());
        cfg.romanizeSinhala = false;
        // With romanization off the same line is drawn in Sinhala script.
        assertTrue(hud().contains("\u0DB8\u0DD4\u0DC4\u0DD4\u0DAF\u0DA7"), hud()); // muhudata in its script

        song.set(new TrackInfo("Two Shores", "Nadee Perera", "", 0, 14_000, false, null, null, System.currentTimeMillis()));
        // The lyrics are already loaded, so 20 ticks suffice for the Thaana line at 14 s.
        assertTrue(TestHost.until(host, () -> hud().contains("lava"), 20), hud());
        cfg.romanizeThaana = false;
        // With Thaana romanization off the Thaana letters are drawn and the romanized word is
        // gone.
        assertTrue(hud().contains("\u078D") && !hud().contains("lava"), hud());
    }
}
