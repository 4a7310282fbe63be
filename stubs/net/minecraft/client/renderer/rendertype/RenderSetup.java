// Stand-in for the game's render setup: the pipeline a render type draws with.
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

public class RenderSetup {
    private final RenderPipeline pipeline;
    private final RenderPipeline oitPipelines;

    private RenderSetup(RenderPipeline pipeline, RenderPipeline oitPipelines) {
        this.pipeline = pipeline;
        this.oitPipelines = oitPipelines;
    }

    public static Builder builder(RenderPipeline pipeline) {
        return new Builder(pipeline);
    }

    public static final class Builder {
        private final RenderPipeline pipeline;
        private RenderPipeline oitPipelines;

        private Builder(RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        /** The pipeline used when order-independent transparency is on. */
        public Builder setOitPipelines(RenderPipeline pipelines) {
            this.oitPipelines = pipelines;
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup(pipeline, oitPipelines);
        }
    }
}
