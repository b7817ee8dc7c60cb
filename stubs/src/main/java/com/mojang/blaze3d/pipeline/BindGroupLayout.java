// Stand-in for the game's BindGroupLayout: which samplers a pipeline binds.
package com.mojang.blaze3d.pipeline;

public record BindGroupLayout(String name) {}
