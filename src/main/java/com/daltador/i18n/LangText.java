package com.daltador.i18n;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Mod-language components: literal text resolved through {@link Lang}
 * at construction.
 */
public final class LangText {

    private LangText() {}

    public static MutableComponent text(String key, Object... args) {
        // The text is fixed when built, so existing components keep their language after a switch.
        return literal(Lang.tr(key, args));
    }

    public static MutableComponent literal(String text) {
        return Component.literal(text);
    }
}
