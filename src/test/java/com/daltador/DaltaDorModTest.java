package com.daltador;

import com.daltador.gui.MenuKey;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The start: the host loads the entrypoints from fabric.mod.json and they register the mod's hooks.
 * The rest of the start goes down paths other tests take: the menu key and Mod Menu (LyricsMenuScreenTest),
 * a tick polling media and lyrics (LyricsServiceTest), the HUD element drawing (PlayerWidgetRendererTest).
 */
class DaltaDorModTest {

    @Test
    void entrypointsRegisterKeyHudWorldHooksAttackAndTick(@TempDir Path game) throws Exception {
        TestHost.start(game);
        assertTrue(KeyMappingHelper.mappings().contains(MenuKey.KEY));
        assertTrue(HudElementRegistry.elements().containsKey(Identifier.fromNamespaceAndPath("daltador", "player_widget")));
        assertFalse(LevelRenderEvents.COLLECT_SUBMITS.listeners().isEmpty());
        assertFalse(LevelRenderEvents.BEFORE_TRANSLUCENT_TERRAIN.listeners().isEmpty());
        assertFalse(AttackEntityCallback.EVENT.listeners().isEmpty());
        assertFalse(ClientTickEvents.END_CLIENT_TICK.listeners().isEmpty());
    }
}
