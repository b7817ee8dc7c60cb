// Stand-in for the game's BlendFunction: how a pipeline blends colours.
package com.mojang.renderpearl.api.pipeline;

public enum BlendFunction { TRANSLUCENT }
