// Stand-in for the game's key event. The key is the SDL scancode (the mod's key numbers, e.g.
// 42 Backspace, 5 B); the second value is the SDL key symbol; modifiers are SDL_KMOD_* bits.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
    /** SDL scancode of V and the SDL_KMOD_CTRL bits. */
    private static final int V = 25, CTRL = 0x00C0;

    /** Ctrl+V, the paste shortcut. */
    public boolean isPaste() {
        return key == V && (modifiers & CTRL) != 0;
    }
}
