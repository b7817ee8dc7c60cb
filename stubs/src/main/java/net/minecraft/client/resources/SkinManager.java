// Stand-in for Minecraft's SkinManager: loads a profile's textures once per (profile id, packed textures) and names them by hash.
package net.minecraft.client.resources;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.hash.Hashing;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import net.minecraft.client.renderer.texture.SkinTextureDownloader;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

public class SkinManager {
    private static final ExecutorService DOWNLOADS = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "Download");
        thread.setDaemon(true);
        return thread;
    });
    private static final Identifier DEFAULT_SKIN = Identifier.withDefaultNamespace("entity/player/wide/steve");
    private static final ClientAsset.Texture DEFAULT_BODY = new ClientAsset.Texture(DEFAULT_SKIN, DEFAULT_SKIN);

    private final TextureManager textureManager;
    private final Path skinsDirectory;
    private final LoadingCache<CacheKey, CompletableFuture<Optional<PlayerSkin>>> skinCache;

    public SkinManager(TextureManager textureManager, Path skinsDirectory) {
        this.textureManager = textureManager;
        this.skinsDirectory = skinsDirectory;
        // No expiry is set here; the game's cache drops entries that are not accessed for a short
        // while.
        this.skinCache = CacheBuilder.newBuilder().build(new CacheLoader<>() {
            @Override
            public CompletableFuture<Optional<PlayerSkin>> load(CacheKey key) {
                return CompletableFuture.supplyAsync(() -> loadSkin(key.packedTextures()), DOWNLOADS);
            }
        });
    }

    /** The profile's skin once loaded, the default skin until then. */
    public Supplier<PlayerSkin> createLookup(GameProfile profile) {
        CompletableFuture<Optional<PlayerSkin>> future = get(profile);
        // The fallback is always the wide default here; the game picks a default skin from the
        // profile's UUID.
        PlayerSkin fallback = new PlayerSkin(DEFAULT_BODY, null, null, PlayerSkin.Model.WIDE, true);
        return () -> future.getNow(Optional.empty()).orElse(fallback);
    }

    public CompletableFuture<Optional<PlayerSkin>> get(GameProfile profile) {
        Property textures = profile.properties().get("textures").stream().findFirst().orElse(null);
        return skinCache.getUnchecked(new CacheKey(profile.id(), textures));
    }

    private Optional<PlayerSkin> loadSkin(Property packedTextures) {
        if (packedTextures == null) return Optional.empty();
        // The property is decoded straight from Base64 JSON with no signature check; the game
        // unpacks it through authlib's session service.
        JsonObject textures = JsonParser.parseString(new String(Base64.getDecoder().decode(packedTextures.value()),
                StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("textures");
        JsonObject skin = textures.getAsJsonObject("SKIN");
        // A profile without SKIN is drawn with the default body and still gets its cape.
        ClientAsset.Texture body = skin == null ? DEFAULT_BODY : loadTexture(skin, "skins");
        if (body == null) return Optional.empty();
        boolean slim = skin != null && skin.has("metadata") && "slim".equals(skin.getAsJsonObject("metadata").get("model").getAsString());
        // The last flag is always false here; the game sets it from whether the textures are
        // signed.
        return Optional.of(new PlayerSkin(body, loadTexture(textures.getAsJsonObject("CAPE"), "capes"),
                loadTexture(textures.getAsJsonObject("ELYTRA"), "elytra"), slim ? PlayerSkin.Model.SLIM : PlayerSkin.Model.WIDE, false));
    }

    /** Downloads and registers one texture as <kind>/<sha1 of its hash>, the hash being the URL's file name; null on failure. */
    private ClientAsset.Texture loadTexture(JsonObject texture, String kind) {
        if (texture == null || !texture.has("url")) return null;
        String url = texture.get("url").getAsString();
        String name = url.substring(url.lastIndexOf('/') + 1);
        String hash = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        Identifier id = Identifier.withDefaultNamespace(kind + "/" + Hashing.sha1().hashUnencodedChars(hash));
        Path path = skinsDirectory.resolve(hash.length() > 2 ? hash.substring(0, 2) : "xx").resolve(hash);
        try {
            return SkinTextureDownloader.downloadAndRegisterSkin(id, path, url, kind.equals("skins"));
        } catch (Exception e) {
            System.err.println("[SkinManager] Failed to load texture " + url + ": " + e);
            return null;
        }
    }

    private record CacheKey(UUID profileId, Property packedTextures) {}
}
