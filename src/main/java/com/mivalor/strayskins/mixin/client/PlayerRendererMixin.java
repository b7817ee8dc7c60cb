/*
 * Injects at the head of PlayerRenderer.getRenderType and returns early with the mod's render
 * type, built from the skin's body texture and the outline flag.
 */
package com.mivalor.strayskins.mixin.client;

import com.mivalor.strayskins.client.StraySkinsRenderTypes;

import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.entity.player.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** 玩家皮肤使用自定义低 alpha 裁切渲染类型；管线不可用时保持原版。 */
@Mixin(PlayerRenderer.class)
public abstract class PlayerRendererMixin {
    @Inject(method = "getRenderType", at = @At("HEAD"), cancellable = true)
    private void strayskins$useCustomRenderType(PlayerSkin skin, boolean outline, CallbackInfoReturnable<RenderType> cir) {
        RenderType custom = StraySkinsRenderTypes.entityTranslucent(skin.body().texturePath(), outline);
        // setReturnValue on a cancellable injection ends the original method with this value, so
        // the vanilla selection is skipped entirely. A null result leaves it to run.
        if (custom != null) cir.setReturnValue(custom);
    }
}
