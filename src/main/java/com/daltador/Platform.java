package com.daltador;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

/**
 * Fabric shim for the loader- and game-specific calls.
 */
public final class Platform {
    private Platform() {}

    /** The game's config directory. */
    public static Path configDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    /** The game's language code (e.g. {@code "en_us"}), or null outside a running client. */
    public static String gameLanguage() {
        var mc = Minecraft.getInstance();
        // Both null checks matter: early in startup the instance or its options may not exist yet,
        // and callers get null rather than an exception.
        return mc == null || mc.options == null ? null : mc.options.languageCode;
    }

    /** Every option shows on Fabric. */
    public static boolean showsOption(String labelKey) {
        return true;
    }

    /** Is the given mod loaded? False while the mod list is not ready yet. */
    public static boolean hasMod(String modId) {
        try {
            return FabricLoader.getInstance().isModLoaded(modId);
        } catch (RuntimeException notReady) {
            return false; // too early for the mod list — treat as absent
        }
    }

    /** This mod's version string from fabric.mod.json, or "unknown". */
    public static String modVersion() {
        try {
            // An absent container and a mod list that is not ready both end as "unknown", so
            // callers never see null.
            return FabricLoader.getInstance()
                    .getModContainer("daltador")
                    .map(c -> c.getMetadata().getVersion().getFriendlyString())
                    .orElse("unknown");
        } catch (RuntimeException notLoaded) {
            return "unknown";
        }
    }
}
