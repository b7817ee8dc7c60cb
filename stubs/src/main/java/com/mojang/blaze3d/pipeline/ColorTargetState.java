// Stand-in for the game's ColorTargetState: the blending of a pipeline's colour output.
package com.mojang.blaze3d.pipeline;

public record ColorTargetState(BlendFunction blendFunction) {}
