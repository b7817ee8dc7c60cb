/*
 * Turns skin and cape image files under a configured root directory into a "textures" property
 * whose URLs use a host placeholder, and maps such URL paths back to files. setSkinRoot must run
 * first: without it, building an entry or property throws and resolving returns null. Each
 * property carries a SHA-256 of the files, so the encoded value changes whenever file contents
 * change. The skin model comes from the caller's variant or, when that is null, from the alpha of
 * one sampled pixel.
 */
package com.mivalor.strayskins.skin;

import com.google.gson.JsonObject;
import com.mivalor.strayskins.StraySkins;
import com.mojang.authlib.properties.Property;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * 本地皮肤文件的属性构建器（核心）。
 * 生成 {@code textures.SKIN.url = "http://__SKINHOST__/..."} 格式。
 */
public final class LocalSkinSigner {

    /**
     * SkinStorage.isLocalUrl matches this same literal, so the two must stay equal.
     */
    public static final String HOST_PLACEHOLDER = "__SKINHOST__";

    /**
     * Stored absolute and normalized so that relativize in buildUrl and the startsWith check in
     * resolveFromUrlPath compare like paths; volatile so a root set on one thread is seen by
     * others.
     */
    private static volatile Path skinRoot;

    private LocalSkinSigner() {
    }

    public static void setSkinRoot(Path root) {
        skinRoot = root.toAbsolutePath().normalize();
        StraySkins.LOGGER.info("[LocalSkinSigner] \u76ae\u80a4\u6839\u76ee\u5f55\u5df2\u8bbe\u7f6e: {}", skinRoot);
    }

    private static boolean isSlimSkin(Path file) {
        try {
            if (file == null || !Files.isRegularFile(file)) return false;
            try (InputStream in = Files.newInputStream(file)) {
                BufferedImage img = ImageIO.read(in);
                if (img == null) return false;
                int w = img.getWidth(), h = img.getHeight();
                // The sample point scales with the image: a 64-wide skin samples (50, 18) for both
                // 64x64 and 64x32 (64x32 takes the h*2==w branch), and a 128x128 skin samples
                // (100, 36).
                int px = (int) Math.round(w * 50.0 / 64.0);
                int py = h * 2 == w ? 18 : (int) Math.round(h * 18.0 / 64.0);
                if (px < 0 || px >= w || py < 0 || py >= h) return false;
                int argb = img.getRGB(px, py);
                int a = (argb >>> 24) & 0xFF;
                // 该像素近乎透明时视为窄型手臂
                return a < 16;
            }
        } catch (Exception e) {
            StraySkins.LOGGER.warn("[LocalSkinSigner] \u76ae\u80a4\u6a21\u578b\u5224\u5b9a\u5931\u8d25\uff0c\u6309\u5bbd\u578b\u5904\u7406: {} - {}", file, e.getMessage());
            // Any read or decode failure falls back to the classic model.
            return false;
        }
    }

    /**
     * 为单个文件构建纹理条目。file 存在返回含 url 的条目，不存在返回 null。
     * 皮肤（isSkin=true）为窄型时嵌入 slim metadata（variant 为 null 时按图片判定）；披风不嵌入。
     */
    public static JsonObject buildTextureEntry(Path file, boolean isSkin, SkinVariant variant) {
        if (skinRoot == null) {
            throw new IllegalStateException("\u76ae\u80a4\u6839\u76ee\u5f55\u672a\u8bbe\u7f6e");
        }
        if (file == null || !Files.isRegularFile(file)) {
            return null;
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("url", buildUrl(file));
        if (isSkin) {
            // An explicit variant wins; only a null variant costs an image decode.
            SkinVariant v = variant != null ? variant : (isSlimSkin(file) ? SkinVariant.SLIM : SkinVariant.CLASSIC);
            if (v == SkinVariant.SLIM) {
                JsonObject metadata = new JsonObject();
                metadata.addProperty("model", "slim");
                entry.add("metadata", metadata);
            }
        }
        return entry;
    }

    public static Property buildLocalProperty(Path skinFile, Path capeFile,
                                              SkinVariant variant) {
        if (skinRoot == null) {
            throw new IllegalStateException("\u76ae\u80a4\u6839\u76ee\u5f55\u672a\u8bbe\u7f6e");
        }
        JsonObject textures = new JsonObject();

        // A missing skin or cape file makes buildTextureEntry return null, so its key is simply
        // left out of textures.
        JsonObject skinEntry = buildTextureEntry(skinFile, true, variant);
        if (skinEntry != null) {
            textures.add("SKIN", skinEntry);
        }

        JsonObject capeEntry = buildTextureEntry(capeFile, false, null);
        if (capeEntry != null) {
            textures.add("CAPE", capeEntry);
        }

        JsonObject root = new JsonObject();
        root.add("textures", textures);
        // 添加哈希版本号，文件内容变化时 Base64 值也随之变化
        root.addProperty("v", contentHash(skinFile, capeFile));
        String value = Base64.getEncoder().encodeToString(root.toString().getBytes(StandardCharsets.UTF_8));
        return new Property("textures", value);
    }

    /**
     * 计算给定文件的内容 SHA-256 哈希（Base64 编码），用于 Property 版本号
     */
    public static String contentHash(Path... files) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (Path f : files) {
                if (f != null && Files.isRegularFile(f)) {
                    md.update(Files.readAllBytes(f));
                } else {
                    // A missing or null file still contributes one zero byte, so its absence
                    // becomes part of the hash instead of being skipped.
                    md.update((byte) 0);
                }
            }
            return Base64.getEncoder().encodeToString(md.digest());
        } catch (Exception e) {
            StraySkins.LOGGER.warn("[LocalSkinSigner] \u5185\u5bb9\u54c8\u5e0c\u8ba1\u7b97\u5931\u8d25\uff0c\u4f7f\u7528\u9ed8\u8ba4\u503c", e);
            // On any failure the version is the constant "0", and the value then no longer tracks
            // file contents.
            return "0";
        }
    }

    public static String buildUrl(Path file) {
        Path abs = file.toAbsolutePath().normalize();
        Path rel = skinRoot.relativize(abs);
        String relPath = rel.toString().replace('\\', '/');
        // A literal '+' in a name was already encoded as %2B, so this replace only affects encoded
        // spaces.
        String encoded = URLEncoder.encode(relPath, StandardCharsets.UTF_8).replace("+", "%20");
        return "http://" + HOST_PLACEHOLDER + "/" + encoded;
    }

    public static Path resolveFromUrlPath(String urlPath) {
        if (skinRoot == null) return null;
        // Inverse of buildUrl: the path "/a%20b%2Fskin.png" loses its leading slash and decodes to
        // "a b/skin.png" under the root.
        String rel = urlPath.startsWith("/") ? urlPath.substring(1) : urlPath;
        try {
            // A malformed escape leaves the raw text in place instead of failing.
            rel = URLDecoder.decode(rel, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
        Path resolved = skinRoot.resolve(rel).normalize();
        // The check runs after normalize, so a decoded path such as "../x" that climbs out of the
        // root gives null rather than a file.
        if (!resolved.startsWith(skinRoot)) {
            StraySkins.LOGGER.warn("[LocalSkinSigner] \u62d2\u7edd\u8d8a\u754c\u76ae\u80a4\u8def\u5f84: {}", urlPath);
            return null;
        }
        return resolved;
    }
}
