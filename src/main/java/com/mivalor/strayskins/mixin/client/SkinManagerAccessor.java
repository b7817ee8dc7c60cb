/*
 * Returns SkinManager's skinCache with its keys and values typed as raw Object. The packed
 * textures of a key are read through CacheKeyAccessor.
 */
package com.mivalor.strayskins.mixin.client;

import com.google.common.cache.LoadingCache;

import net.minecraft.client.resources.SkinManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** SkinManager 的皮肤缓存。 */
@Mixin(SkinManager.class)
public interface SkinManagerAccessor {
    @Accessor("skinCache")
    LoadingCache<Object, Object> strayskins$getSkinCache();
}
