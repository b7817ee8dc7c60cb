// Stand-in for Fabric API's server-side play networking: payload receivers and sending to a player.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {}

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        byte[] data = PayloadTypeRegistry.clientboundPlay().encode(payload);
        player.connection.send(new ClientboundCustomPayloadPacket(payload.type().id(), data));
    }

    /** Called by the host when a client's payload arrives: decodes it and runs its receiver. */
    @SuppressWarnings("unchecked")
    public static void receive(ServerPlayer player, ServerboundCustomPayloadPacket packet) {
        // The receiver runs on the calling thread, while Fabric runs it on the server thread.
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(packet.id());
        if (handler != null) {
            handler.receive(PayloadTypeRegistry.serverboundPlay().decode(packet.id(), packet.data()), new Context(player));
        }
    }

    public static void reset() {
        RECEIVERS.clear();
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /**
     * This context lacks Fabric's responseSender(), and the server is read from the player's
     * level.
     */
    public record Context(ServerPlayer player) {
        public MinecraftServer server() {
            return player.level().getServer();
        }
    }
}
