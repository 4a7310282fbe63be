/*
 * Checks how the mod picks its language table and that the bundled tables agree with English. AUTO
 * follows the game's language, falling back to a bundled variant or English, while a chosen code
 * wins over the game. Each bundled table must have the English key set and, key by key, the same
 * Formatter placeholders in the same order.
 */
package com.daltador.i18n;

import com.daltador.config.LyricsConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class LangTest {

    /**
     * Matches Formatter specifiers: an optional argument index, flags, width, precision, then a
     * conversion letter or %.
     */
    static final Pattern FORMAT = Pattern.compile("%(\\d+\\$)?[-#+ 0,(]*\\d*(\\.\\d+)?[a-zA-Z%]");

    Minecraft mc;

    @BeforeEach
    void client(@TempDir Path game) {
        FabricLoader.getInstance().setGameDir(game);
        LyricsConfig.load();
        mc = new Minecraft();
    }

    @Test
    void autoFollowsTheGameAndPrefixPicksBundledVariant() {
        LyricsConfig.getInstance().modLanguage = Lang.AUTO;
        // With AUTO, the mod follows the game's language code.
        mc.options.languageCode = "de_de";
        assertEquals("de_de", Lang.activeCode());
        mc.options.languageCode = "pt_PT";
        // pt_PT, given in mixed case, resolves to the bundled pt_br.
        assertEquals("pt_br", Lang.activeCode());
        mc.options.languageCode = "zh_tw";
        // zh_tw resolves to en_us.
        assertEquals("en_us", Lang.activeCode());

        // A chosen language wins over the game's.
        LyricsConfig.getInstance().modLanguage = "tr_tr";
        assertEquals("tr_tr", Lang.activeCode());
    }

    @Test
    void chosenLanguageIsUsedAndAnUnknownKeyReadsAsItself() {
        LyricsConfig.getInstance().modLanguage = "en_us";
        String english = Lang.tr("daltador.tab.general");
        LyricsConfig.getInstance().modLanguage = "de_de";
        assertNotEquals(english, Lang.tr("daltador.tab.general"));
        // An unknown key is returned unchanged instead of failing.
        assertEquals("daltador.no.such.key", Lang.tr("daltador.no.such.key"));
    }

    @Test
    void everyBundledTableHasEnglishKeysWithTheSamePlaceholders() throws Exception {
        JsonObject english = table("en_us");
        // Every entry of LANGUAGES from index 2 on is loaded and compared with English.
        for (String code : List.of(Lang.LANGUAGES).subList(2, Lang.LANGUAGES.length)) {
            JsonObject table = table(code);
            // Equal key sets mean a table neither lacks nor adds a key.
            assertEquals(english.keySet(), table.keySet(), code);
            for (String key : english.keySet()) {
                // The placeholders are compared as ordered lists, so a count, type or order that
                // differs fails for that key.
                assertEquals(placeholders(english, key), placeholders(table, key), code + " " + key);
            }
        }
    }

    static JsonObject table(String code) throws Exception {
        try (var in = LangTest.class.getResourceAsStream("/assets/daltador/lang/" + code + ".json")) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    static List<String> placeholders(JsonObject table, String key) {
        return FORMAT.matcher(table.get(key).getAsString()).results().map(m -> m.group()).toList();
    }
}
