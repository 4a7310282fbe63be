// Stand-in for the game's font description: which font a piece of text is drawn with.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

public interface FontDescription {
    /** A font defined by a resource, read from assets/<namespace>/font/<path>.json. */
    record Resource(Identifier id) implements FontDescription {
    }
}
