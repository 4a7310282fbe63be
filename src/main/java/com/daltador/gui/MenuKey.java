package com.daltador.gui;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

import org.lwjgl.sdl.SDLScancode;

/** The one keybinding: opens the menu by key. */
public final class MenuKey {
    /** The mod's own category in the controls list. */
    public static final KeyMapping.Category CATEGORY =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("daltador", "main"));

    /**
     * Shown in the controls list under the mod's own category; the scancode is the default key.
     */
    public static final KeyMapping KEY = new KeyMapping("key.daltador.menu", SDLScancode.SDL_SCANCODE_B, CATEGORY);

    private MenuKey() {}
}
