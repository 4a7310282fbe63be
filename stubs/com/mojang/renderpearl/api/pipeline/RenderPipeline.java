// Stand-in for the game's render pipeline: a named set of blend and depth states.
package com.mojang.renderpearl.api.pipeline;

import net.minecraft.resources.Identifier;

public class RenderPipeline {
    private final Identifier location;
    private final ColorTargetState colorTargetState;
    private final DepthStencilState depthStencilState;

    private RenderPipeline(Identifier location, ColorTargetState colorTargetState,
            DepthStencilState depthStencilState) {
        this.location = location;
        this.colorTargetState = colorTargetState;
        this.depthStencilState = depthStencilState;
    }

    /**
     * Takes a single snippet and copies its three fields; the game's builder accepts several
     * snippets and also carries shaders, vertex format and uniforms.
     */
    public static Builder builder(Snippet snippet) {
        Builder builder = new Builder();
        builder.location = snippet.location();
        builder.colorTargetState = snippet.colorTargetState();
        builder.depthStencilState = snippet.depthStencilState();
        return builder;
    }

    /** Shared settings that pipelines are built from. */
    public record Snippet(Identifier location, ColorTargetState colorTargetState,
            DepthStencilState depthStencilState) {}

    public static final class Builder {
        private Identifier location;
        private ColorTargetState colorTargetState;
        private DepthStencilState depthStencilState;

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            this.colorTargetState = state;
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            this.depthStencilState = state;
            return this;
        }

        /**
         * Only a missing location is refused here; the game's build also throws when the shaders
         * or the vertex format are missing.
         */
        public RenderPipeline build() {
            if (location == null) {
                throw new IllegalStateException("a pipeline needs a location");
            }
            return new RenderPipeline(location, colorTargetState, depthStencilState);
        }
    }
}
