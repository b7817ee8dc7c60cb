// Stand-in for Minecraft's ClientAsset: an asset the client loads, such as a player texture.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface ClientAsset {
    Identifier id();

    record Texture(Identifier id, Identifier texturePath) implements ClientAsset {}
}
