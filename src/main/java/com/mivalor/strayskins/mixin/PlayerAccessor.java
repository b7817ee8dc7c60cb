/*
 * Lets code cast a Player to this interface and call setGameProfile. Mixin generates the setter,
 * and @Mutable removes the final flag so the assignment is allowed.
 */
package com.mivalor.strayskins.mixin;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/** 替换玩家的 final gameProfile。 */
@Mixin(Player.class)
public interface PlayerAccessor {
    @Mutable
    @Accessor("gameProfile")
    void setGameProfile(GameProfile profile);
}
