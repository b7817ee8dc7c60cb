/*
 * Restores a player's stored appearance when they join, and hands automatic appearance loading
 * straight to CommandSupport. Restoring reads the stored value and checks that its local texture
 * files exist. It then rebuilds the texture property from those files and applies it to that one
 * player without writing storage again.
 */
package com.mivalor.strayskins.player;

import com.mivalor.strayskins.StraySkins;
import com.mivalor.strayskins.command.CommandSupport;
import com.mivalor.strayskins.skin.SkinService;
import com.mivalor.strayskins.skin.SkinStorage;
import com.mivalor.strayskins.skin.SkinValue;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;

public final class AppearanceService {

    private AppearanceService() {
    }

    public static CompletableFuture<Boolean> autoLoadAppearance(ServerPlayer player) {
        return CommandSupport.autoLoadAppearance(player);
    }

    /**
     * 玩家进服时恢复已保存的外观；保存的本地文件缺失时保持档案不变。
     */
    public static void restoreSavedAppearance(ServerPlayer player) {
        String name = player.getGameProfile().name();
        SkinStorage storage = SkinStorage.getInstance();
        SkinValue saved = storage.getSkin(name);
        // A null or EMPTY stored value means there is nothing to restore, so the current profile
        // is left untouched.
        if (saved == null || SkinValue.EMPTY.equals(saved)) return;
        if (storage.isSavedAppearanceIncomplete(name, saved)) {
            StraySkins.LOGGER.warn("玩家 {} 保存的外观文件缺失，保持当前档案", name);
            return;
        }
        SkinValue restored = storage.loadSavedAppearance(name, saved);
        // persist is false because the value already came from storage; when reloading returns
        // null, the stored property is applied as it was.
        SkinService.applySkin(Collections.singleton(player), restored != null ? restored : saved, false);
    }
}
