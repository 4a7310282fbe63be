// Stand-in for the game's options: the values the mod reads.
package net.minecraft.client;

public class Options {
    public String languageCode = "en_us";
}
