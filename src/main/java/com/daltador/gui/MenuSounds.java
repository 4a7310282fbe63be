package com.daltador.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvents;

/** The menu's small set of UI sounds. */
public final class MenuSounds {
    /**
     * Ticks less than 40 ms after the last played one are dropped. Ticks at 0, 20 and 45 ms play
     * at 0 and 45.
     */
    private static final long TICK_GAP_MS = 40;
    private static long lastTick;

    private MenuSounds() {}

    /** Buttons and pills - the default confirm click. */
    public static void click() {
        play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
    }

    /** Switches and toggle pills: a brighter tap when it lands on, a softer one when off. */
    public static void toggle(boolean on) {
        // The float is the pitch: 1.2 when switching on, 0.85 when switching off.
        play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, on ? 1.2f : 0.85f));
    }

    /** A soft, quiet feedback tick. */
    public static void tick() {
        long now = System.currentTimeMillis();
        if (now - lastTick < TICK_GAP_MS) return;  // rapid ticks mustn't buzz
        // Updated only when a tick actually plays, so the gap counts from the last sound heard.
        lastTick = now;
        // A very high pitch at low volume keeps the tick faint.
        play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.9f, 0.12f));
    }

    /** The menu opening. */
    public static void open() {
        play(SimpleSoundInstance.forUI(SoundEvents.UI_TOAST_IN, 1.3f, 0.6f));
    }

    /** The menu closing. */
    public static void close() {
        play(SimpleSoundInstance.forUI(SoundEvents.UI_TOAST_OUT, 1.3f, 0.6f));
    }

    private static void play(SoundInstance sound) {
        Minecraft.getInstance().getSoundManager().play(sound);
    }
}
