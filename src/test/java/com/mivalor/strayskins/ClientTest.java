/*
 * Integration tests that run commands as a player through HostHarness, then poll the client's
 * player list, texture manager and PlayerRenderer until the mod's result shows. They cover
 * server-fetched local skins and the custom render type, and APNG animation that advances on ticks
 * and stops once cleared. They also cover a cape drawn on the default body, and APNG frames still
 * pending when the client leaves being closed.
 */
package com.mivalor.strayskins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalor.strayskins.client.AnimatedDynamicTexture;
import com.mivalor.strayskins.client.AnimatedFrames;
import com.mivalor.strayskins.client.AnimationCache;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The local client shows mod skins: fetched from the server, APNG animated, custom render type, released (K2–K4). */
class ClientTest extends HostHarness {

    @BeforeEach
    void players() throws Exception {
        // png writes a solid-colour image into the mod folder, and Alex.png serves as the still,
        // non-animated skin.
        png("skin/Alex.png", 64, 64, 0xff2060a0);
        // Blink.png gets four frames of different colours, so pixel (0,0) differs once the
        // animation moves past the first frame.
        TestImages.apng(mod("skin/Blink.png"), 64, 64, 100, 0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffff00);
        // Dev is known, so no welcome appearance (and its cache clearing) runs while the tests watch Alex.
        Files.writeString(mod("player.txt"), "Dev=00000000-0000-0000-0000-000000000001\n");
        start("Dev", null);
        // Both players join, so Alex shows up in the client's online player list, where skin()
        // looks players up.
        host.join("Dev");
        host.join("Alex");
    }

    /**
     * Returns the skin the client resolved from its PlayerInfo, or null while the player is not
     * listed.
     */
    private PlayerSkin skin(String name) {
        PlayerInfo info = host.client.getConnection().getOnlinePlayers().stream()
                .filter(i -> i.getProfile().name().equals(name)).findFirst().orElse(null);
        return info == null ? null : info.getSkin();
    }

    /**
     * Null when the player is not listed or when the body texture is not registered yet, so
     * until() can poll on it.
     */
    private AbstractTexture texture(String name) {
        PlayerSkin skin = skin(name);
        return skin == null ? null : host.client.getTextureManager().getTexture(skin.body().texturePath());
    }

    @Test
    void localSkinIsFetchedFromTheServerAndDrawnWithTheCustomType() throws Exception {
        run("Alex", "/strayskins skin Alex.png", "now has skin");
        // Skins are fetched on the download thread, so the test polls until the texture is
        // registered.
        until(() -> texture("Alex") != null);
        assertTrue(Files.isRegularFile(dir.resolve("game/strayskins/skin/Alex.png")));
        // A still PNG must go through vanilla registration, not the animated path.
        assertFalse(texture("Alex") instanceof AnimatedDynamicTexture);
        PlayerSkin skin = skin("Alex");
        // Calling getRenderType directly runs PlayerRendererMixin. The pipeline location and the
        // Sampler0 texture show that the custom type was built from this skin's body texture.
        RenderType type = new PlayerRenderer().getRenderType(skin, false);
        assertEquals("pipeline/strayskins_entity_translucent", type.setup().pipeline().location());
        assertEquals(skin.body().texturePath(), type.setup().textures().get("Sampler0"));
    }

    @Test
    void apngSkinAnimatesOnTicksUntilReleased() throws Exception {
        run("Alex", "/strayskins skin Blink.png", "now has skin");
        // Reaching the animated type shows that registerTextureInManager found the frames attached
        // by the download hook.
        until(() -> texture("Alex") instanceof AnimatedDynamicTexture);
        AnimatedDynamicTexture animated = (AnimatedDynamicTexture) texture("Alex");
        Identifier id = skin("Alex").body().texturePath();
        int first = animated.getPixels().getPixel(0, 0);
        // Four client ticks are expected to move pixel (0,0) off the first frame's colour.
        host.tickClient(4);
        assertNotEquals(first, animated.getPixels().getPixel(0, 0));

        run("Alex", "/strayskins clearSkin", "Cleared the skin of Alex.");
        // Clearing the skin must release its texture id, and the test polls until the id is gone.
        until(() -> host.client.getTextureManager().getTexture(id) == null);
        int uploads = animated.uploads();
        host.tickClient(4);
        // After release, further ticks must not upload any more frames, which shows the animation
        // stopped along with its texture.
        assertEquals(uploads, animated.uploads());
    }

    @Test
    void capeWithoutSkinIsDrawnOnTheDefaultBody() throws Exception {
        // Sets only a 64x32 cape with no skin, so the body falls back to the default wide Steve
        // texture.
        png("cape/Alex.png", 64, 32, 0xffa02020);
        run("Alex", "/strayskins cape Alex.png", "now wears cape");
        until(() -> skin("Alex") != null && skin("Alex").cape() != null);
        Identifier cape = skin("Alex").cape().texturePath();
        assertEquals("minecraft:entity/player/wide/steve", skin("Alex").body().texturePath().toString());
        // The cape texture's pixel equals the colour png filled it with, showing that the
        // server-sent image was used.
        assertEquals(0xffa02020, ((DynamicTexture) host.client.getTextureManager().getTexture(cape)).getPixels().getPixel(0, 0));

        run("Alex", "/strayskins clearCape", "Cleared the cape of Alex.");
        // Clearing just the cape must still release its texture.
        until(() -> host.client.getTextureManager().getTexture(cape) == null);
    }

    @Test
    void framesPendingAtDisconnectAreFreed() throws Exception {
        NativeImage base = new NativeImage(64, 64, true);
        NativeImage frame = new NativeImage(64, 64, true);
        // Frames are attached by hand without any download, so only the disconnect cleanup can
        // free them.
        AnimationCache.attachFrames(base, new AnimatedFrames(new NativeImage[]{frame}, new int[]{100}));
        host.leave("Dev");
        assertTrue(frame.isClosed());
        // Leaving closes the pending frames and drops their entry, so takeFrames then returns
        // null.
        assertEquals(null, AnimationCache.takeFrames(base));
    }
}
