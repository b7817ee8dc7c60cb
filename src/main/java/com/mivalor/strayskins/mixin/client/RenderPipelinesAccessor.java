/*
 * Static accessor and invoker into RenderPipelines. Mixin replaces both bodies when the class is
 * applied, so the AssertionError is thrown only if the mixin was not applied.
 */
package com.mivalor.strayskins.mixin.client;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.renderer.RenderPipelines;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** 原版实体管线片段与管线注册。 */
@Mixin(RenderPipelines.class)
public interface RenderPipelinesAccessor {
    @Accessor("ENTITY_SNIPPET")
    static RenderPipeline.Snippet strayskins$entitySnippet() {
        throw new AssertionError();
    }

    @Invoker("register")
    static RenderPipeline strayskins$register(RenderPipeline pipeline) {
        throw new AssertionError();
    }
}
