/*
 * Wires the mod into the client once at startup: it loads the config, starts the media manager,
 * and then registers a key, an attack hook, a HUD element, two world-render hooks and a tick
 * handler. Every draw hook runs through fpsBench, so its time is reported to the click benchmark.
 * Each tick runs the tests and watchers and opens the menu on a key press. Only every fifth tick
 * polls media, feeds the current track to lyrics and presence, and posts pending notices to chat
 * while in a world with lyrics shown.
 */
package com.daltador;

import com.daltador.config.LyricsConfig;
import com.daltador.gui.ClickTest;
import com.daltador.gui.LyricsMenuScreen;
import com.daltador.gui.MenuKey;
import com.daltador.gui.Screens;
import com.daltador.i18n.LangText;
import com.daltador.ingame.FlashbackLyrics;
import com.daltador.ingame.InGameRecords;
import com.daltador.lyrics.LyricsService;
import com.daltador.lyrics.Presence;
import com.daltador.media.MediaManager;
import com.daltador.media.MediaNotice;
import com.daltador.render.HudLyricsRenderer;
import com.daltador.render.Lyrics3DRenderer;
import com.daltador.render.PartyEffects;
import com.daltador.render.PlayerWidgetRenderer;
import com.daltador.render.SelfTest;
import com.daltador.render.ShaderFonts;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client entry point: registers the HUD layer, the 3D lyrics hooks, the menu key and the
 * client tick that polls media, lyrics and presence.
 */
public final class DaltaDorMod implements ClientModInitializer {
    public static final String MOD_ID = "daltador";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /** Media, lyrics and presence are polled once every this many client ticks. */
    private static final int POLL_INTERVAL_TICKS = 5;

    private int tickCounter;

    @Override
    public void onInitializeClient() {
        // The config is loaded before any hook registered below can read
        // LyricsConfig.getInstance().
        LyricsConfig.load();
        MediaManager.getInstance().start();

        KeyMappingHelper.registerKeyMapping(MenuKey.KEY);

        AttackEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
            // Party effects run only for the client-side call, and PASS leaves the attack to
            // normal handling.
            if (level.isClientSide()) {
                PartyEffects.onAttack(player, entity);
            }
            return InteractionResult.PASS;
        });

        HudElementRegistry.addLast(
            Identifier.fromNamespaceAndPath(MOD_ID, "player_widget"),
            (g, t) -> fpsBench(false, () -> {
                // The track is read once per frame and handed to the widget renderer.
                var track = MediaManager.getInstance().getCurrentTrack();
                HudLyricsRenderer.render(g, LyricsConfig.getInstance());
                PlayerWidgetRenderer.render(g, track, LyricsConfig.getInstance());
            })
        );

        // World hooks pass true and the HUD passes false, so the benchmark can tell world cost
        // from HUD cost.
        LevelRenderEvents.COLLECT_SUBMITS.register(ctx -> fpsBench(true, () -> Lyrics3DRenderer.render(ctx)));

        LevelRenderEvents.BEFORE_TRANSLUCENT_TERRAIN.register(ctx -> fpsBench(
            true, () -> Lyrics3DRenderer.renderTranslucent(ctx)
        ));

        ClientTickEvents.END_CLIENT_TICK.register(this::onClientTick);

        LOGGER.info("[DaltaDor] ready");
    }

    /** Runs a draw call and hands its cost to the click benchmark. */
    private static void fpsBench(boolean isWorld, Runnable draw) {
        // The start stamp is handed back to costEnd, so only the time of draw.run() is counted.
        long started = ClickTest.costStart();
        draw.run();
        ClickTest.costEnd(isWorld, started);
    }

    private void onClientTick(Minecraft mc) {
        SelfTest.tick(mc);
        ClickTest.tick(mc);

        // Every tick, not inside the throttled block below.
        InGameRecords.watch(mc);
        FlashbackLyrics.watch(mc);

        // The loop drains every queued press, but the menu opens only when no screen is already
        // showing.
        while (MenuKey.KEY.consumeClick()) {
            if (Screens.current(mc) == null) {
                Screens.open(mc, new LyricsMenuScreen(null));
            }
        }

        // The counter is incremented before the test, so ticks 1 to 4 return here and ticks 5, 10,
        // 15 and so on go on to poll.
        if (++tickCounter % POLL_INTERVAL_TICKS != 0) return;

        MediaManager manager = MediaManager.getInstance();
        manager.tick();
        // The track is read after manager.tick(), so lyrics see the state from this poll.
        LyricsService.getInstance().onTrack(manager.getCurrentTrack());

        // Presence is updated before the in-world check below, so it also runs while no player
        // exists.
        Presence.tick(mc.player != null, manager.getCurrentTrack());

        LyricsConfig config = LyricsConfig.getInstance();
        // Returning here skips every take call below, so notices stay pending until a player is
        // present and lyrics are on.
        if (mc.player == null || !config.showLyrics) return;

        // Pending notices are shown in chat only while in a world with lyrics enabled.
        LyricsService lyricsService = LyricsService.getInstance();
        // With lrclibWarning off, the short-circuit skips takeOutageNotice and leaves that notice
        // untaken.
        if (config.lrclibWarning && lyricsService.takeOutageNotice()) {
            say(mc, LangText.text("daltador.chat.siteDown"));
        }

        MediaNotice notice = manager.takeNotice();
        if (notice != null) say(mc, LangText.text(notice.getKey(), notice.getArgs()));

        if (ShaderFonts.takeNotice()) {
            say(mc, LangText.text("daltador.chat.shaderFont"));
        }
    }

    private static void say(Minecraft mc, MutableComponent message) {
        Component line = LangText.literal("[Show the Lyrics] ").withStyle(ChatFormatting.AQUA)
            .append(message.withStyle(ChatFormatting.GRAY));
        // say is only reached after the mc.player null check in onClientTick.
        mc.player.sendSystemMessage(line);
    }
}
