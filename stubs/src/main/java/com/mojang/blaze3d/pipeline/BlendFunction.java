// Stand-in for the game's BlendFunction: how a pipeline blends colours.
package com.mojang.blaze3d.pipeline;

public enum BlendFunction { TRANSLUCENT }
