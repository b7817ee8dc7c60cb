// Stand-in for Minecraft's SkinTextureDownloader: fetches a texture's image by HTTP (kept in a file cache) and registers it.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;

public class SkinTextureDownloader {
    /**
     * This blocks until the image is fetched and registered, and it ignores isSkin; the game
     * returns a future and converts old-format skins.
     */
    public static ClientAsset.Texture downloadAndRegisterSkin(Identifier id, Path path, String url, boolean isSkin) throws IOException {
        NativeImage image = downloadSkin(path, url);
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.executeBlocking(() -> registerTextureInManager(minecraft, id, image));
        return new ClientAsset.Texture(id, id);
    }

    private static NativeImage downloadSkin(Path path, String url) throws IOException {
        if (!Files.isRegularFile(path)) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                byte[] bytes = in.readAllBytes();
                Files.createDirectories(path.getParent());
                Files.write(path, bytes);
            } finally {
                connection.disconnect();
            }
        }
        return NativeImage.read(Files.readAllBytes(path));
    }

    private static void registerTextureInManager(Minecraft minecraft, Identifier id, NativeImage image) {
        minecraft.getTextureManager().register(id, new DynamicTexture(id::toString, image));
    }
}
