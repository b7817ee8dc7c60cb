// Stand-in for Minecraft's server-side connection of a player: packets sent to it go where the host points them.
package net.minecraft.server.network;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final Consumer<Packet> out;

    public ServerGamePacketListenerImpl(ServerPlayer player, Consumer<Packet> out) {
        this.player = player;
        this.out = out;
        player.connection = this;
    }

    public void send(Packet packet) {
        out.accept(packet);
    }

    public ServerPlayer getPlayer() {
        return player;
    }
}
