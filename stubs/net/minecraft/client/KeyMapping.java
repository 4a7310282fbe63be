// Stand-in for the game's key binding: a name and a key (SDL scancode), registered under a category.
// The host's keyboard handler counts presses of the key; the mod takes them with consumeClick.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }

    private final String name;
    private final int key;
    private int clickCount;

    public KeyMapping(String name, int key, Category category) {
        this.name = name;
        this.key = key;
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    /** Host side: a press of the key counts one click on every mapping bound to it. */
    public static void click(int key) {
        synchronized (ALL) {
            for (KeyMapping mapping : ALL) {
                if (mapping.key == key) mapping.clickCount++;
            }
        }
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** Whether a key event is this mapping's key. */
    public boolean matches(KeyEvent event) {
        return event.key() == key;
    }

    public String getName() {
        return name;
    }

    public Component getTranslatedKeyMessage() {
        return Component.literal(keyName(key));
    }

    /** The name SDL gives a scancode, for the keys a binding usually takes. */
    private static String keyName(int scancode) {
        if (scancode >= 4 && scancode <= 29) return String.valueOf((char) ('A' + scancode - 4));
        if (scancode >= 30 && scancode <= 38) return String.valueOf((char) ('1' + scancode - 30));
        if (scancode >= 58 && scancode <= 69) return "F" + (scancode - 57);
        return switch (scancode) {
            case 39 -> "0";
            case 40 -> "Return";
            case 41 -> "Escape";
            case 42 -> "Backspace";
            case 43 -> "Tab";
            case 44 -> "Space";
            default -> scancode < 0 ? "Not Bound" : "Key " + scancode;
        };
    }
}
