// Stand-in for the game's chat component: a piece of text with siblings.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    /** The plain text of this component and its siblings. */
    String getString();

    List<Component> getSiblings();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }
}
