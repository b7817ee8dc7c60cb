/*
 * Applies one skin to a group of server players. For each player it can save the skin under the
 * player's name, swaps the GameProfile for one carrying the skin's texture value, and refreshes
 * the player if they have a connection. On a client build it clears the client skin cache once at
 * the end. AppearanceService calls it with persist false to reapply stored values.
 */
package com.mivalor.strayskins.skin;

import com.mivalor.strayskins.StraySkins;
import com.mivalor.strayskins.client.ClientSkinCache;
import com.mivalor.strayskins.command.CommandSupport;
import com.mivalor.strayskins.mixin.PlayerAccessor;
import com.mivalor.strayskins.util.PlayerUtils;
import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;

import net.minecraft.server.level.ServerPlayer;

/// 应用皮肤 — 持久化 + GameProfile 替换 + 玩家刷新 + 客户端缓存清理。
public final class SkinService {

    private SkinService() {}

    /// 对一批玩家应用皮肤，返回已刷新的（有连接的）玩家集合。
    ///
    /// @param targets 待应用的玩家集合
    /// @param skin    待应用的皮肤
    /// @param persist true=写入存储；false=仅应用内存
    /// 持久化保存失败时抛 RuntimeException。
    public static Collection<ServerPlayer> applySkin(
            Iterable<ServerPlayer> targets,
            SkinValue skin, boolean persist) {

        HashSet<ServerPlayer> acceptedPlayers = new HashSet<>();

        for (ServerPlayer sp : targets) {
            GameProfile profile = sp.getGameProfile();

            // The save happens before the profile swap, so a failed save throws before this player
            // changes; players earlier in the loop keep their new profile and saved value.
            if (persist) {
                boolean saved = SkinStorage.getInstance().setSkin(profile.name(), skin);
                if (!saved) {
                    throw new RuntimeException("strayskins.error.save_failed");
                }
                // Fake players also get their name-to-UUID entry recorded in the separate fake
                // mapping file.
                if (CommandSupport.isFakePlayer(sp)) {
                    Path serverDir = sp.level().getServer().getServerDirectory();
                    CommandSupport.updateFakePlayerMapping(
                            serverDir, profile.name(), profile.id());
                }
            }

            // The new profile is built from the old one plus the skin's texture value and written
            // into the player through the mixin accessor.
            GameProfile newProfile =
                    PlayerUtils.applyRestoredSkin(profile, skin.value());
            ((PlayerAccessor) sp).setGameProfile(newProfile);

            if (sp.connection == null) {
                continue; // 无连接：资料已应用，不做连接刷新
            }
            PlayerUtils.refreshPlayer(sp);
            // Only refreshed players are returned, so callers can tell which players the change
            // reached.
            acceptedPlayers.add(sp);
        }

        if (StraySkins.IS_CLIENT) {
            ClientSkinCache.clear();
        }
        return acceptedPlayers;
    }
}
