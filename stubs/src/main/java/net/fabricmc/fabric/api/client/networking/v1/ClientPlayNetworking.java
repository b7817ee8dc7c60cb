// Stand-in for Fabric API's client-side play networking: payload receivers and sending to the server.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {}

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static void send(CustomPacketPayload payload) {
        ClientPacketListener connection = Minecraft.getInstance() == null ? null : Minecraft.getInstance().getConnection();
        if (connection == null) throw new IllegalStateException("Cannot send packets when not in game!");
        connection.send(new ServerboundCustomPayloadPacket(payload.type().id(), PayloadTypeRegistry.serverboundPlay().encode(payload)));
    }

    /** Called by the host when a server payload reaches the local client: decodes it and runs its receiver. */
    @SuppressWarnings("unchecked")
    public static void receive(ClientboundCustomPayloadPacket packet) {
        // The receiver runs on whatever thread calls this, while Fabric runs play receivers on the
        // client thread.
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(packet.id());
        if (handler != null) {
            handler.receive(PayloadTypeRegistry.clientboundPlay().decode(packet.id(), packet.data()), new Context(Minecraft.getInstance()));
        }
    }

    public static void reset() {
        RECEIVERS.clear();
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /**
     * This context holds only the client; Fabric's also gives the player and a response sender.
     */
    public record Context(Minecraft client) {}
}
