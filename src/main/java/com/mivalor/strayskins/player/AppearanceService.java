package com.mivalor.strayskins.player;

import com.mivalor.strayskins.command.CommandSupport;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;

public final class AppearanceService {

    private AppearanceService() {
    }

    /**
     * Passes the call straight to CommandSupport and returns its future unchanged.
     */
    public static CompletableFuture<Boolean> autoLoadAppearance(ServerPlayer player) {
        return CommandSupport.autoLoadAppearance(player);
    }
}
