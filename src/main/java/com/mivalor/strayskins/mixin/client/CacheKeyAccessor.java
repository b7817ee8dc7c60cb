/*
 * Exposes the packedTextures Property of SkinManager's nested CacheKey. The class is targeted by
 * string name, and Mixin generates the getter.
 */
package com.mivalor.strayskins.mixin.client;

import com.mojang.authlib.properties.Property;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** SkinManager 缓存键中的 packed textures。 */
@Mixin(targets = "net.minecraft.client.resources.SkinManager$CacheKey")
public interface CacheKeyAccessor {
    @Accessor("packedTextures")
    Property strayskins$getPackedTextures();
}
