// Stand-in for Minecraft's player renderer: the step that picks the render type a player's skin is drawn with.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.entity.player.PlayerSkin;

public class PlayerRenderer {
    public RenderType getRenderType(PlayerSkin skin, boolean outline) {
        return RenderType.entityTranslucent(skin.body().texturePath(), outline);
    }
}
