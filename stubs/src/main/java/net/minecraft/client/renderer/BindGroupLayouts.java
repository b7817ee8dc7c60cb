// Stand-in for Minecraft's BindGroupLayouts: the sampler layouts pipelines use.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.BindGroupLayout;

public final class BindGroupLayouts {
    public static final BindGroupLayout SAMPLER1 = new BindGroupLayout("sampler1");

    private BindGroupLayouts() {}
}
