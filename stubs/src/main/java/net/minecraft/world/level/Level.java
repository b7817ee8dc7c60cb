// Stand-in for Minecraft's Level: a world entities live in.
package net.minecraft.world.level;

public class Level {}
