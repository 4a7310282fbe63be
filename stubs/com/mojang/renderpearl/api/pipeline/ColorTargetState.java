// Stand-in for the game's colour target state: how a pipeline blends into the frame.
package com.mojang.renderpearl.api.pipeline;

public record ColorTargetState(BlendFunction blend) {}
