package com.daltador.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** The game's current screen, and showing another, in one place for the mod's callers. */
public final class Screens {
    private Screens() {}

    /** The screen shown, or null while playing. */
    public static Screen current(Minecraft client) {
        return client.screen;
    }

    /** Shows {@code screen}, or returns to the game when it is null. */
    public static void open(Minecraft client, Screen screen) {
        client.setScreen(screen);
    }
}
