// Stand-in for the game's translatable contents: a translation key with its arguments.
// There are no game translations here, so the text is the key followed by the arguments.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public record TranslatableContents(String key, Object[] args) implements ComponentContents {
    public String getKey() {
        return key;
    }

    public Object[] getArgs() {
        return args;
    }

    @Override
    public String text() {
        StringBuilder out = new StringBuilder(key);
        for (Object arg : args) {
            out.append(' ').append(arg instanceof Component c ? c.getString() : String.valueOf(arg));
        }
        return out.toString();
    }
}
