// Stand-in for Minecraft's client connection: the player list it keeps, and packets to the server.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private final Consumer<Packet> toServer;
    private final Map<UUID, PlayerInfo> playerInfoMap = new ConcurrentHashMap<>();

    public ClientPacketListener(Minecraft minecraft, Consumer<Packet> toServer) {
        this.minecraft = minecraft;
        this.toServer = toServer;
    }

    public void send(Packet packet) {
        toServer.accept(packet);
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return playerInfoMap.values();
    }

    /** Applies a player-list packet from the server on the client thread. */
    public void handle(Packet packet) {
        minecraft.execute(() -> {
            if (packet instanceof ClientboundPlayerInfoRemovePacket remove) {
                remove.profileIds().forEach(playerInfoMap::remove);
            } else if (packet instanceof ClientboundPlayerInfoUpdatePacket update) {
                // Every listed profile gets a fresh PlayerInfo, losing its skin lookup; the game
                // creates entries only for added players.
                update.profiles().forEach(profile -> playerInfoMap.put(profile.id(), new PlayerInfo(profile)));
            }
        });
    }
}
