// Stand-in for the game client: holds the parts of the running game that the mod reads.
package net.minecraft.client;

public class Minecraft {
    private static Minecraft instance;

    public Options options = new Options();

    public Minecraft() {
        instance = this;
    }

    /** The running client, or null before the host created one. */
    public static Minecraft getInstance() {
        return instance;
    }
}
