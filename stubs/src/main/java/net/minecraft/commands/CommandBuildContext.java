// Stand-in for Minecraft's CommandBuildContext (registries for command arguments; the mod uses none).
package net.minecraft.commands;

public interface CommandBuildContext {}
