// Stand-in for Minecraft's Packet: something one side sends the other.
package net.minecraft.network.protocol;

public interface Packet {}
