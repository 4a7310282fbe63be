package com.daltador.i18n;

import com.daltador.config.LyricsConfig;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class LangTest {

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
        mc.options.languageCode = "de_de";
        assertEquals("de_de", Lang.activeCode());
        mc.options.languageCode = "pt_PT";
        assertEquals("pt_br", Lang.activeCode());
        mc.options.languageCode = "zh_tw";
        assertEquals("en_us", Lang.activeCode());

        LyricsConfig.getInstance().modLanguage = "tr_tr";
        assertEquals("tr_tr", Lang.activeCode());
    }

    @Test
    void missingTextFallsBackToEnglishThenToTheKey() {
        LyricsConfig.getInstance().modLanguage = "en_us";
        String english = Lang.tr("daltador.language.auto");
        assertNotEquals("daltador.language.auto", english);

        LyricsConfig.getInstance().modLanguage = "nl_nl";
        assertEquals(english, Lang.tr("daltador.language.auto"));
        assertEquals("daltador.no.such.key", Lang.tr("daltador.no.such.key"));
    }
}
