/*
 * Finds fake players among the players online and picks the appearance directory for a player.
 * Each lookup walks the server's player list and filters through PlayerMapping.isFakePlayer, so
 * when the fake player class cannot be loaded, the lists are empty and findFakePlayer returns
 * null.
 */
package com.mivalor.strayskins.util;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class FakePlayerUtils {

    private FakePlayerUtils() {
    }

    /**
     * Fake players keep their appearance files under strayskins/fake and everyone else directly
     * under strayskins, both inside serverDir.
     */
    public static Path appearanceRoot(Path serverDir, ServerPlayer player) {
        return PlayerMapping.isFakePlayer(player)
            ? serverDir.resolve("strayskins").resolve("fake")
            : serverDir.resolve("strayskins");
    }

    /**
     * 获取所有在线假人名称列表
     */
    public static List<String> listFakePlayerNames(MinecraftServer server) {
        List<String> names = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (PlayerMapping.isFakePlayer(p)) {
                String name = p.getGameProfile().name();
                // Profiles with a null name are skipped, so the list holds only usable names.
                if (name != null) {
                    names.add(name);
                }
            }
        }
        return names;
    }

    /**
     * 根据名字查找在线假人
     */
    public static ServerPlayer findFakePlayer(MinecraftServer server, String fakeName) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (PlayerMapping.isFakePlayer(p)) {
                String name = p.getGameProfile().name();
                // The match is exact and case-sensitive; the first online fake player with that
                // name is returned, and null means none is online.
                if (name != null && name.equals(fakeName)) {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * 获取所有在线假人
     */
    public static List<ServerPlayer> listAllFakePlayers(MinecraftServer server) {
        List<ServerPlayer> fakes = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (PlayerMapping.isFakePlayer(p)) {
                fakes.add(p);
            }
        }
        return fakes;
    }
}
