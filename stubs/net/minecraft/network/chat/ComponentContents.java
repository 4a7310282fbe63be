// Stand-in for the game's component contents: what a component holds before its style and siblings.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The contents as plain text. */
    String text();

    /** Literal text. */
    record Literal(String text) implements ComponentContents {
    }
}
