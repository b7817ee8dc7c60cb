// Stand-in for Minecraft's PlayerList: the players online, and broadcasting to them.
package net.minecraft.server.players;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public void broadcastAll(Packet packet) {
        for (ServerPlayer player : players) {
            if (player.connection != null) player.connection.send(packet);
        }
    }
}
