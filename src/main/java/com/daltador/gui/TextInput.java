package com.daltador.gui;

import net.minecraft.client.Minecraft;

/**
 * Tells the game's text input manager when a hand-drawn text field gains or
 * loses focus.
 */
public final class TextInput
{
    private TextInput() {}

    /** Report a focus change of {@code owner} to the text input manager. */
    public static void focus(Object owner, boolean focused)
    {
        // The owner is passed on unchanged; focused is true on gain and false on loss.
        Minecraft.getInstance().textInputManager().onTextInputFocusChange(owner, focused);
    }
}
