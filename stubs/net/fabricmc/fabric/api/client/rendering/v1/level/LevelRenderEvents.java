// Stand-in for Fabric API's level render events: the host fires them while rendering a frame.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;

public final class LevelRenderEvents {
    public static final Event<CollectSubmits> COLLECT_SUBMITS = new Event<>();
    public static final Event<BeforeTranslucentTerrain> BEFORE_TRANSLUCENT_TERRAIN = new Event<>();

    private LevelRenderEvents() {}

    @FunctionalInterface
    public interface CollectSubmits {
        void collectSubmits(LevelRenderContext context);
    }

    @FunctionalInterface
    public interface BeforeTranslucentTerrain {
        void beforeTranslucentTerrain(LevelRenderContext context);
    }
}
