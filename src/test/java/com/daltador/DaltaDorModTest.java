package com.daltador;

import com.daltador.gui.LyricsMenuScreen;
import com.daltador.gui.MenuKey;
import com.daltador.lyrics.LyricsService;
import com.daltador.media.MediaManager;
import com.daltador.media.MediaProvider;
import com.daltador.media.TrackInfo;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.main.Main;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import stubserver.StubServer;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The start: the host loads the entrypoints from fabric.mod.json, then ticks and draws. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DaltaDorModTest {

    @TempDir
    static Path game;
    static Main host;
    static final TrackInfo SONG = new TrackInfo("Paper Lanterns", "The Tidewaters", "Low Harbour",
            96_400, 5_000, true, null, null, System.currentTimeMillis());

    @BeforeAll
    static void start() throws Exception {
        StubServer.shared(); // lyrics lookups go to the stub server on loopback
        host = Main.start(game, List.of());
    }

    @Test
    @Order(1)
    void entrypointsRegisterKeyHudWorldHooksAttackAndTick() {
        assertTrue(KeyMappingHelper.mappings().contains(MenuKey.KEY));
        assertTrue(HudElementRegistry.elements().containsKey(Identifier.fromNamespaceAndPath("daltador", "player_widget")));
        assertFalse(LevelRenderEvents.COLLECT_SUBMITS.listeners().isEmpty());
        assertFalse(LevelRenderEvents.BEFORE_TRANSLUCENT_TERRAIN.listeners().isEmpty());
        assertFalse(AttackEntityCallback.EVENT.listeners().isEmpty());
        assertFalse(ClientTickEvents.END_CLIENT_TICK.listeners().isEmpty());
        host.command("modmenu");
        assertInstanceOf(LyricsMenuScreen.class, host.client().screen);
        host.client().setScreen(null);
    }

    @Test
    @Order(2)
    void ticksPollMediaAndFetchTheLyrics() throws InterruptedException {
        MediaManager.getInstance().addFirst(new MediaProvider() {
            public void start() {}
            public TrackInfo poll() { return SONG; }
            public void stop() {}
        });
        for (int i = 0; i < 5; i++) host.tick();
        assertSame(SONG, MediaManager.getInstance().getCurrentTrack());
        for (int i = 0; i < 100 && LyricsService.getInstance().lyrics().isEmpty(); i++) Thread.sleep(50);
        assertFalse(LyricsService.getInstance().lyrics().isEmpty());
    }

    @Test
    @Order(3)
    void menuKeyOpensTheMenu() {
        assertNull(host.client().screen);
        host.command("key b");
        host.tick();
        assertInstanceOf(LyricsMenuScreen.class, host.client().screen);
        host.client().setScreen(null);
    }

    @Test
    @Order(4)
    void hudElementDrawsTheWidget() {
        BufferedImage frame = new BufferedImage(854, 480, BufferedImage.TYPE_INT_ARGB);
        HudElement hud = HudElementRegistry.elements().get(Identifier.fromNamespaceAndPath("daltador", "player_widget"));
        hud.render(new GuiGraphicsExtractor(frame, 1), host.client().getDeltaTracker());
        boolean drawn = false;
        for (int x = 0; x < frame.getWidth() && !drawn; x++) {
            for (int y = 0; y < frame.getHeight() && !drawn; y++) drawn = frame.getRGB(x, y) >>> 24 != 0;
        }
        assertTrue(drawn);
    }
}
