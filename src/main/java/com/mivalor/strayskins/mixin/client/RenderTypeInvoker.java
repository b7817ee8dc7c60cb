/*
 * Lets mod code call RenderType.create through a generated invoker. The AssertionError stub is
 * reached only if the mixin was not applied.
 */
package com.mivalor.strayskins.mixin.client;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** RenderType.create 的调用入口。 */
@Mixin(RenderType.class)
public interface RenderTypeInvoker {
    @Invoker("create")
    static RenderType strayskins$create(String name, RenderSetup setup) {
        throw new AssertionError();
    }
}
