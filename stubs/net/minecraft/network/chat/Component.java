// Stand-in for the game's chat component: a piece of styled text with siblings.
package net.minecraft.network.chat;

import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component {
    /** The plain text of this component and its siblings. */
    String getString();

    Style getStyle();

    ComponentContents getContents();

    /** The text as drawn: this component's runs, then its siblings', each style over its parent's. */
    FormattedCharSequence getVisualOrderText();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, args));
    }
}
