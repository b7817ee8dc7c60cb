// Stand-in for the game's BindGroupLayout: which samplers a pipeline binds.
package com.mojang.renderpearl.api.pipeline;

public record BindGroupLayout(String name) {}
