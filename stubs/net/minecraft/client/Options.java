// Stand-in for the game's options: the values the mod reads.
package net.minecraft.client;

public class Options {
    public String languageCode = "en_us";
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final OptionInstance<Integer> framerateLimit = new OptionInstance<>(120);
    private final OptionInstance<Boolean> enableVsync = new OptionInstance<>(true);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);

    /** Vertical field of view in degrees. */
    public OptionInstance<Integer> fov() {
        return fov;
    }

    public OptionInstance<Integer> framerateLimit() {
        return framerateLimit;
    }

    public OptionInstance<Boolean> enableVsync() {
        return enableVsync;
    }

    /** In chunks. */
    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }
}
