/*
 * Covers LyricsLinks: turning a pasted link or number into an LRCLIB track id, and keeping the
 * track-key-to-id map in a JSON file under the game's config directory.
 */
package com.daltador.lyrics;

import com.google.gson.JsonParser;
import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LyricsLinksTest {

    @Test
    void readsTheTrackNumberFromLinksAndNumbers() {
        // Surrounding spaces are trimmed and the id is taken from the /api/get/ path.
        assertEquals(12345L, LyricsLinks.parse(" https://lrclib.net/api/get/12345 "));
        assertEquals(42L, LyricsLinks.parse("#42"));
        // -1 means no id: a non-LRCLIB host, zero, or a 13-digit number are all rejected.
        assertEquals(-1L, LyricsLinks.parse("https://example.com/get/12345"));
        assertEquals(-1L, LyricsLinks.parse("0"));
        assertEquals(-1L, LyricsLinks.parse("lrclib.net/api/get/1234567890123"));
    }

    @Test
    void linksFileIsReadAndRewritten(@TempDir Path game) throws Exception {
        // Pointing the game directory at the temp folder makes LyricsLinks read and write the file
        // created below.
        FabricLoader.getInstance().setGameDir(game);
        Path file = game.resolve("config/daltador/lyrics-links.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"A - One\": 7}");

        assertEquals(7L, LyricsLinks.get("A - One"));
        assertEquals(-1L, LyricsLinks.get("B - Two"));
        LyricsLinks.set("B - Two", 9L);
        LyricsLinks.remove("A - One");

        // Compared as parsed JSON so key order and whitespace in the rewritten file do not matter.
        assertEquals(JsonParser.parseString("{\"B - Two\": 9}"), JsonParser.parseString(Files.readString(file)));
    }
}
