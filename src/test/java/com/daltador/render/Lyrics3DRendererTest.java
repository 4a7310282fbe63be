/*
 * Starts one host with a song held paused at 14 s and waits for its lyrics. Each test then moves
 * the song position with at(), renders a frame and reads the host's world listing. text() picks
 * out the order-0 text record holding the given words and parses its eye-relative position and
 * colour. LyricsConfig is one shared instance: plain() resets display, animation, placement and
 * opponent anchor before each test. Other fields the tests set, such as the preview flags,
 * teleportFollow3D and accentColor, are not reset and carry into later tests.
 */
package com.daltador.render;

import com.daltador.TestHost;
import com.daltador.config.LyricsConfig;
import com.daltador.lyrics.LyricsService;
import com.daltador.media.TrackInfo;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** 3D lyrics: what the mod's world hook submits to the host's collector while a song plays. */
class Lyrics3DRendererTest {
    @TempDir
    static Path game;
    static Main host;
    static volatile byte[] art;
    static AtomicReference<TrackInfo> song;
    /**
     * Group 1 is the quoted text; the greedy .* lets quotes inside the text stay in the group.
     * Groups 2 to 4 are x, y and z as non-space tokens, and group 5 is the colour. For example,
     * text order=0 "Every station" at (0.1, 1.6, 6.0) color=7FE0BD gives "Every station", "0.1",
     * "1.6", "6.0" and "7FE0BD".
     */
    static final Pattern AT = Pattern.compile("\"(.*)\" at \\((\\S+), (\\S+), (\\S+)\\) color=(\\w+)");

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(game);
        song = TestHost.playing(null);
        // The track is set before waiting, so the lyrics service has a song to load lyrics for;
        // the wait would otherwise find the list empty.
        at(14_000);
        TestHost.until(host, () -> !LyricsService.getInstance().lyrics().isEmpty(), 200);
    }

    @BeforeEach
    void plain() {
        LyricsConfig cfg = LyricsConfig.getInstance();
        cfg.lyricsDisplay = "WORLD";
        cfg.appearAnimation = "NONE";
        cfg.placement3D = "FRONT";
        cfg.opponentAnchor3D = "OFF";
    }

    /** The song paused at {@code ms}. */
    static void at(long ms) {
        // Reads the static art when the TrackInfo is built, so a new art value only shows after
        // the next at() call. accentFromPaletteRainbowAndAlbumArt relies on this and calls
        // at(19_000) again after setting art.
        song.set(new TrackInfo("Northbound Static", "Mira Vance", "Night Service", 132_000, ms, false, art, null,
                System.currentTimeMillis()));
        // Five ticks let the mod pick up the new position before anything is rendered.
        for (int i = 0; i < 5; i++) host.tick();
    }

    /** The first submitted text containing {@code words}: x, y, z relative to the eyes, and the colour. */
    static String[] text(String words) {
        // Renders first, so the listing reflects config changes made since the last frame.
        host.render();
        for (String record : host.world()) {
            Matcher m = AT.matcher(record);
            // Only order-0 text records are matched, and the first record whose text contains the
            // words wins, so a previous line and a preview holding the same words cannot both be
            // checked this way.
            if (record.startsWith("text order=0") && m.find() && m.group(1).contains(words)) {
                return new String[] {m.group(2), m.group(3), m.group(4), m.group(5)};
            }
        }
        throw new AssertionError(words + " not in " + host.world());
    }

    static double f(String[] text, int i) {
        return Double.parseDouble(text[i]);
    }

    @Test
    void lineThenPreviousPreviewAndCountdownInFront() {
        LyricsConfig cfg = LyricsConfig.getInstance();
        cfg.showPreviousLine = true;
        cfg.showNextLinePreview = true;
        cfg.showInstrumentalCountdown = true;
        at(14_000);
        String[] line = text("Every station");
        // Index 2 is z relative to the eyes, so more than 5 means the text sits over five blocks
        // ahead.
        assertTrue(f(line, 2) > 5, "in front of the player: " + String.join(",", line));
        text("Every name"); // next line preview
        at(19_000);
        text("Every name");
        text("Every station"); // previous line
        at(26_000);
        // At 26 s no line is sung, so only the instrumental countdown's bullet is expected.
        text("\u2022");
    }

    @Test
    void skyOpponentAndTeleportPlacement() {
        LyricsConfig cfg = LyricsConfig.getInstance();
        at(33_000);
        double front = f(text("Static on"), 1);
        cfg.placement3D = "SKY";
        // Sky placement must lift the line more than five blocks above its front position (index 1
        // is y).
        assertTrue(f(text("Static on"), 1) > front + 5);

        cfg.placement3D = "FRONT";
        cfg.opponentAnchor3D = "AROUND";
        String[] near = text("Static on");
        assertEquals(4.0, f(near, 2), 1.0, "around Alex, four blocks ahead");

        cfg.opponentAnchor3D = "OFF";
        cfg.teleportFollow3D = "JUMP";
        String[] before = text("Static on");
        // A 300-block teleport along x; because positions are eye-relative, x and z staying within
        // 0.5 show the text moved with the player.
        host.client().player.setPos(300.5, 64, 0.5);
        host.tick();
        String[] after = text("Static on");
        assertEquals(f(before, 0), f(after, 0), 0.5, "the text jumps along");
        assertEquals(f(before, 2), f(after, 2), 0.5);
    }

    @Test
    void accentFromPaletteRainbowAndAlbumArt() throws Exception {
        LyricsConfig cfg = LyricsConfig.getInstance();
        cfg.accentColor = "MINT";
        at(14_000);
        // Index 3 is the colour; the MINT palette entry has to end in 7FE0BD.
        assertTrue(text("Every station")[3].endsWith("7FE0BD"));
        cfg.accentColor = "RAINBOW";
        String first = text("Every station")[3];
        at(19_000);
        assertNotEquals(first, text("Every name")[3], "one colour a line");

        art = TestHost.png(0xE04020);
        cfg.accentColor = "ALBUM";
        at(19_000);
        // The colour is parsed as hex. The cover is 0xE04020, so red must stay above 0xC0 and blue
        // below 0x80.
        int rgb = Integer.parseUnsignedInt(text("Every name")[3], 16);
        assertTrue((rgb >> 16 & 0xFF) > 0xC0 && (rgb & 0xFF) < 0x80, "red from the cover: " + Integer.toHexString(rgb));
    }
}
