// Stand-in for the game's keyboard handler: hands key presses and typed text to the current
// screen, or to the key mappings when no screen is open; holds the clipboard.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

public class KeyboardHandler {
    /** SDL key actions. */
    public static final int RELEASE = 0, PRESS = 1;

    private final Minecraft minecraft;
    private String clipboard = "";

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void keyPress(long window, int action, KeyEvent event) {
        Screen screen = minecraft.screen;
        if (screen != null) {
            if (action == RELEASE) screen.keyReleased(event);
            else screen.keyPressed(event);
            return;
        }
        if (action == PRESS) KeyMapping.click(event.key());
    }

    /** Text typed while text input is on; each character goes to the current screen. */
    public void textInput(long window, String text) {
        Screen screen = minecraft.screen;
        if (screen == null || !minecraft.textInputManager().isActive()) return;
        text.codePoints().forEach(codepoint -> screen.charTyped(new CharacterEvent(codepoint, 0)));
    }

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        clipboard = text;
    }
}
