// Stand-in for the game's built-in render pipelines; the dragon rays snippet is private, as the mod's reflection expects.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

public class RenderPipelines {
    private static final RenderPipeline.Snippet DRAGON_RAYS_SNIPPET = new RenderPipeline.Snippet(
            Identifier.fromNamespaceAndPath("minecraft", "pipeline/dragon_rays"),
            new ColorTargetState(BlendFunction.LIGHTNING),
            new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false));

    public static final RenderPipeline DRAGON_RAYS = RenderPipeline.builder(DRAGON_RAYS_SNIPPET).build();

    public static final RenderPipeline OIT_DRAGON_RAYS = RenderPipeline.builder(DRAGON_RAYS_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("minecraft", "pipeline/oit_dragon_rays"))
            .build();

    private RenderPipelines() {}
}
