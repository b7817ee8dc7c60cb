/*
 * Drops client-side skin state that came from this mod. clear queues the work on the client
 * thread. There, SkinManager cache entries are invalidated when their packed textures decode to
 * JSON containing the host marker. Then, for each tracked hash, the skins/, capes/ and elytra/
 * textures are released unless an online player's current skin still uses them. track can add
 * hashes from any thread, and the whole set is forgotten after each release pass.
 */
package com.mivalor.strayskins.client;

import com.google.common.cache.LoadingCache;
import com.google.common.hash.Hashing;
import com.mivalor.strayskins.mixin.client.CacheKeyAccessor;
import com.mivalor.strayskins.mixin.client.SkinManagerAccessor;
import com.mojang.authlib.properties.Property;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

public final class ClientSkinCache {
    /**
     * Hashes recorded since the last release pass; emptied at the end of each pass.
     */
    private static final Set<String> TRACKED_HASHES = ConcurrentHashMap.newKeySet();

    private ClientSkinCache() {
    }

    public static void track(String hash) {
        if (hash != null) {
            TRACKED_HASHES.add(hash);
        }
    }

    public static void clear() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            return;
        }
        // Cache and texture-manager work is queued on the client thread, so clear returns at once.
        mc.execute(() -> clearOnClientThread(mc));
    }

    private static void clearOnClientThread(Minecraft mc) {
        invalidateSkinManagerCache(mc);
        releaseUnusedTextures(mc);
    }

    private static void invalidateSkinManagerCache(Minecraft mc) {
        SkinManager skinManager = mc.getSkinManager();
        if (skinManager == null) {
            return;
        }
        LoadingCache<Object, Object> cache = ((SkinManagerAccessor) skinManager).strayskins$getSkinCache();
        if (cache == null) {
            return;
        }
        // Keys are gathered first and invalidated in one batch after the loop instead of changing
        // the cache while iterating its key view.
        Set<Object> modKeys = new HashSet<>();
        for (Object key : cache.asMap().keySet()) {
            // Every key in this cache is cast to the accessor, so all keys are taken to be the
            // mixed-in key type.
            Property packedTextures = ((CacheKeyAccessor) key).strayskins$getPackedTextures();
            if (isModTextures(packedTextures)) {
                modKeys.add(key);
            }
        }
        if (!modKeys.isEmpty()) {
            cache.invalidateAll(modKeys);
        }
    }

    private static void releaseUnusedTextures(Minecraft mc) {
        if (TRACKED_HASHES.isEmpty()) {
            return;
        }
        Set<Identifier> inUse = collectInUseTextureIds(mc);
        TextureManager textureManager = mc.getTextureManager();
        if (textureManager == null) {
            return;
        }
        // Iterates a snapshot, so track calls from other threads do not change the set mid-loop.
        for (String hash : Set.copyOf(TRACKED_HASHES)) {
            for (Identifier id : textureIds(hash)) {
                // A texture still shown for an online player is kept, but its hash is dropped by
                // the clear below, so it is not retried on a later pass.
                if (!inUse.contains(id)) {
                    textureManager.release(id);
                }
            }
        }
        TRACKED_HASHES.clear();
    }

    private static Set<Identifier> collectInUseTextureIds(Minecraft mc) {
        Set<Identifier> ids = new HashSet<>();
        ClientPacketListener connection = mc.getConnection();
        // With no connection the in-use set is empty, so every tracked texture is released.
        if (connection == null) {
            return ids;
        }
        for (PlayerInfo info : connection.getOnlinePlayers()) {
            PlayerSkin skin = info.getSkin();
            if (skin == null) {
                continue;
            }
            addTextureId(ids, skin.body());
            addTextureId(ids, skin.cape());
            addTextureId(ids, skin.elytra());
        }
        return ids;
    }

    private static void addTextureId(Set<Identifier> ids, ClientAsset.Texture texture) {
        if (texture != null && texture.texturePath() != null) {
            ids.add(texture.texturePath());
        }
    }

    private static List<Identifier> textureIds(String hash) {
        // hashUnencodedChars hashes the string's UTF-16 code units, so this hex digest differs
        // from a SHA-1 of its UTF-8 bytes.
        String sha = Hashing.sha1().hashUnencodedChars(hash).toString();
        List<Identifier> ids = new ArrayList<>(3);
        ids.add(Identifier.withDefaultNamespace("skins/" + sha));
        ids.add(Identifier.withDefaultNamespace("capes/" + sha));
        ids.add(Identifier.withDefaultNamespace("elytra/" + sha));
        return ids;
    }

    private static boolean isModTextures(Property packedTextures) {
        if (packedTextures == null || packedTextures.value() == null) {
            return false;
        }
        try {
            String json = new String(Base64.getDecoder().decode(packedTextures.value()), StandardCharsets.UTF_8);
            // An entry counts as mod-made if its decoded JSON mentions the host marker; a value
            // that is not valid Base64 makes decode throw and counts as not mod-made.
            return json.contains("__SKINHOST__");
        } catch (Exception e) {
            return false;
        }
    }
}
