package com.daltador.gui;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

/** Mod Menu entry point: opens the lyrics menu as the config screen. */
public class ModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // Mod Menu hands the factory the parent screen, so LyricsMenuScreen needs a constructor
        // that takes it.
        return LyricsMenuScreen::new;
    }
}
