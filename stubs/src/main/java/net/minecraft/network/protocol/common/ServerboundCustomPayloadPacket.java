// Stand-in for Minecraft's serverbound custom payload packet: the payload's type and its encoded bytes.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.Identifier;

public record ServerboundCustomPayloadPacket(Identifier id, byte[] data) implements Packet {}
