// Stand-in for the game's blend functions.
package com.mojang.renderpearl.api.pipeline;

public enum BlendFunction {
    LIGHTNING
}
