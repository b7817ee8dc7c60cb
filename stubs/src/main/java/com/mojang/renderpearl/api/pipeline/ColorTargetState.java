// Stand-in for the game's ColorTargetState: the blending of a pipeline's colour output.
package com.mojang.renderpearl.api.pipeline;

public record ColorTargetState(BlendFunction blendFunction) {}
