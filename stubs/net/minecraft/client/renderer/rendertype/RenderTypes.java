// Stand-in for the game's built-in render types.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.client.renderer.RenderPipelines;

public final class RenderTypes {
    private static final RenderType DRAGON_RAYS = RenderType.create("dragon_rays",
            RenderSetup.builder(RenderPipelines.DRAGON_RAYS).setOitPipelines(RenderPipelines.OIT_DRAGON_RAYS)
                    .createRenderSetup());

    private RenderTypes() {}

    public static RenderType dragonRays() {
        return DRAGON_RAYS;
    }
}
