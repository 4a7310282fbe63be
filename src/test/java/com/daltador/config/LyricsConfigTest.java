/*
 * Checks that the config singleton round-trips through its JSON file, moves an older file's keys
 * and values to the current form, and sets aside a file that fails to parse. Before each test, the
 * loader's game directory is pointed at a fresh temp folder, so load and save touch only
 * config/daltador.json inside it. Every test reads and writes the one shared instance from
 * getInstance, so load has to run before any field is set or checked.
 */
package com.daltador.config;

import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LyricsConfigTest {

    @TempDir
    Path game;
    Path file;

    @BeforeEach
    void inTempGameDir() {
        // Each test starts with no config file unless it writes one itself.
        FabricLoader.getInstance().setGameDir(game);
        file = game.resolve("config/daltador.json");
    }

    @Test
    void savedValuesLoadAgain() {
        LyricsConfig.load();
        LyricsConfig.getInstance().lyricsWrapWidth = 200;
        LyricsConfig.getInstance().accentColor = "MINT";
        LyricsConfig.save();
        assertTrue(Files.isRegularFile(file));

        LyricsConfig.load();
        assertEquals(200, LyricsConfig.getInstance().lyricsWrapWidth);
        assertEquals("MINT", LyricsConfig.getInstance().accentColor);
        assertEquals(LyricsConfig.CURRENT_VERSION, LyricsConfig.getInstance().configVersion);
    }

    @Test
    void oldFileIsMigrated() throws Exception {
        Files.createDirectories(file.getParent());
        // An older file: lowercase values, the single lyricsAnimation key in place of the appear
        // and disappear pair, no configVersion, and an offset beyond the allowed range.
        Files.writeString(file, "{\"accentColor\":\"cyan\",\"lyricsAnimation\":\"words\",\"timeOffsetMs\":-5000}");

        LyricsConfig.load();
        LyricsConfig c = LyricsConfig.getInstance();
        assertEquals("ICE", c.accentColor);
        assertEquals("WORDS", c.appearAnimation);
        assertEquals("FADE", c.disappearAnimation);
        assertEquals("MINIMAL", c.widgetStyle);
        // -5000 is past the limit, so load clamps it to the negative limit instead of rejecting
        // the whole file.
        assertEquals(-LyricsConfig.MAX_TIME_OFFSET_MS, c.timeOffsetMs);
        assertEquals(LyricsConfig.CURRENT_VERSION, c.configVersion);
    }

    @Test
    void unreadableFileIsKeptAsBrokenAndReplaced() throws Exception {
        Files.createDirectories(file.getParent());
        // Truncated JSON that cannot be parsed.
        Files.writeString(file, "{\"lyricsWrapWidth\": ");

        LyricsConfig.load();
        // The unreadable text is kept unchanged beside the config, with a .broken suffix.
        assertEquals("{\"lyricsWrapWidth\": ", Files.readString(game.resolve("config/daltador.json.broken")));
        // The instance falls back to the default width, 110, and the file is rewritten with that
        // default.
        assertEquals(110, LyricsConfig.getInstance().lyricsWrapWidth);
        assertTrue(Files.readString(file).contains("\"lyricsWrapWidth\": 110"));
    }
}
