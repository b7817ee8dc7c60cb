// Stand-in for Minecraft's CustomPacketPayload: a mod payload named by its Type.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    static <T extends CustomPacketPayload> Type<T> createType(String path) {
        return new Type<>(Identifier.withDefaultNamespace(path));
    }

    record Type<T extends CustomPacketPayload>(Identifier id) {}
}
