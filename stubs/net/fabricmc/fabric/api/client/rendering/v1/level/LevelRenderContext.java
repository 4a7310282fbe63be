// Stand-in for Fabric API's level render context: what a world render event hands its listeners.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;

/**
 * Keeps the submit collector, pose stack and level state given at construction, and returns each
 * unchanged.
 */
public class LevelRenderContext {
    private final SubmitNodeCollector submitNodeCollector;
    private final PoseStack poseStack;
    private final LevelRenderState levelState;

    public LevelRenderContext(SubmitNodeCollector submitNodeCollector, PoseStack poseStack,
            LevelRenderState levelState) {
        this.submitNodeCollector = submitNodeCollector;
        this.poseStack = poseStack;
        this.levelState = levelState;
    }

    public SubmitNodeCollector submitNodeCollector() {
        return submitNodeCollector;
    }

    public PoseStack poseStack() {
        return poseStack;
    }

    public LevelRenderState levelState() {
        return levelState;
    }
}
