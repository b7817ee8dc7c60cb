/*
 * Fetches a player's official skin by name through a chain of lookups: the name is resolved to a
 * profile id, the id to a session profile, and that profile's base64 "textures" property to a skin
 * URL and an optional cape URL, which are saved as skin.png and cape.png in the player folder.
 * downloadSkin passes the name to tryOfficial, which runs both JSON lookups through httpGet.
 * writeFromProperties picks the textures entry, and writeUrlTextures downloads the images through
 * downloadImage and tryDownload and works out the variant. Failures are logged and become null or
 * false for the caller. fetchDefaultSkin is a separate path that returns the raw textures property
 * for a profile UUID, falling back to an encoded empty textures object.
 */
package com.mivalor.strayskins.mojang;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivalor.strayskins.StraySkins;
import com.mivalor.strayskins.skin.SkinVariant;
import com.mivalor.strayskins.util.ImageUtils;
import com.mivalor.strayskins.util.JsonUtils;
import com.mivalor.strayskins.util.WebUtils;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Mojang 官方皮肤接口取图：玩家名 -> UUID -> 档案属性(textures) -> 皮肤图。
 */
public final class MojangWebClient {

    private MojangWebClient() {}

    /** 拉取正版皮肤的统一入口。成功返回皮肤版型，失败返回 null。 */
    public static SkinVariant downloadSkin(String name, Path playerFolder) {
        // Null or empty names return before any request is made, with the same null result as a
        // network failure.
        if (name == null || name.isEmpty()) {
            return null;
        }
        return tryOfficial(name, playerFolder);
    }

    /**
     * 官方皮肤接口：
     * 1) GET api.mojang.com/users/profiles/minecraft/$name -> id
     * 2) GET sessionserver.mojang.com/session/minecraft/profile/$id -> properties[{name:textures, value}]
     * 3) 解析 value(base64) -> JSON，取 textures.SKIN.url / metadata.model / textures.CAPE.url
     */
    private static SkinVariant tryOfficial(String name, Path playerFolder) {
        try {
            // The name is percent-encoded so that characters such as spaces or slashes cannot
            // change the request path.
            String encodedName = URLEncoder.encode(name, StandardCharsets.UTF_8);
            String profileJson = httpGet("https://api.mojang.com/users/profiles/minecraft/" + encodedName);
            if (profileJson == null) {
                StraySkins.LOGGER.warn("[Mojang] 官方名字查询失败: {}", name);
                return null;
            }
            JsonObject profile = JsonParser.parseString(profileJson).getAsJsonObject();
            // A parsed object without "id" is taken to mean that no player has this name, and no
            // session lookup follows.
            if (!profile.has("id")) {
                StraySkins.LOGGER.warn("[Mojang] 官方名字查询无玩家: {}", name);
                return null;
            }
            String id = profile.get("id").getAsString();

            // The id from the first response goes into the URL unchanged, and this request also
            // gets httpGet's proxy and direct fallbacks.
            String sessionJson = httpGet("https://sessionserver.mojang.com/session/minecraft/profile/" + id);
            if (sessionJson == null) {
                StraySkins.LOGGER.warn("[Mojang] 官方档案查询失败: {}", name);
                return null;
            }
            JsonObject session = JsonParser.parseString(sessionJson).getAsJsonObject();
            // Gson's getAsJsonArray returns null when "properties" is absent, and
            // writeFromProperties turns that into a null result.
            SkinVariant variant = writeFromProperties(session.getAsJsonArray("properties"), playerFolder);
            if (variant != null) {
                StraySkins.LOGGER.info("[Mojang] 官方接口取图成功: {}", name);
            }
            return variant;
        } catch (Exception e) {
            StraySkins.LOGGER.warn("[Mojang] 官方接口取图异常: {}", e.getMessage());
            return null;
        }
    }

    /** 从档案属性中定位 name=textures 的条目，解码后写出 skin.png/cape.png。 */
    private static SkinVariant writeFromProperties(JsonArray properties, Path playerFolder) {
        if (properties == null) {
            return null;
        }
        // Entries that are not objects, or that lack name or value, are skipped. The first entry
        // named "textures" ends the loop whether or not it succeeds, so later textures entries are
        // never tried.
        for (JsonElement element : properties) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject prop = element.getAsJsonObject();
            if (!prop.has("name") || !prop.has("value")) {
                continue;
            }
            if (!"textures".equals(prop.get("name").getAsString())) {
                continue;
            }
            try {
                // The value is standard base64 of UTF-8 JSON shaped like
                // {"textures":{"SKIN":{"url":…,"metadata":{"model":…}},"CAPE":{"url":…}}}.
                String texturesPayload = new String(
                        Base64.getDecoder().decode(prop.get("value").getAsString()), StandardCharsets.UTF_8);
                JsonObject root = JsonParser.parseString(texturesPayload).getAsJsonObject();
                if (!root.has("textures")) {
                    return null;
                }
                return writeUrlTextures(root.getAsJsonObject("textures"), playerFolder);
            } catch (Exception e) {
                StraySkins.LOGGER.warn("[Mojang] 解析 textures 失败: {}", e.getMessage());
                return null;
            }
        }
        return null;
    }

    /** 下载 SKIN/CAPE 的 url 到玩家目录 skin.png/cape.png，并返回版型。 */
    private static SkinVariant writeUrlTextures(JsonObject textures, Path playerFolder) {
        try {
            // A missing SKIN or SKIN url returns null before the folder is created or any file is
            // touched.
            JsonObject skin = textures.has("SKIN") ? textures.getAsJsonObject("SKIN") : null;
            if (skin == null || !skin.has("url")) {
                return null;
            }
            Files.createDirectories(playerFolder);
            // A failed skin download fails the whole result, even if a cape is available.
            if (!downloadImage(skin.get("url").getAsString(), playerFolder.resolve("skin.png"))) {
                return null;
            }

            // CLASSIC is kept when metadata or model is missing, or when fromName returns null for
            // an unrecognised model name.
            SkinVariant variant = SkinVariant.CLASSIC;
            if (skin.has("metadata")) {
                JsonObject metadata = skin.getAsJsonObject("metadata");
                if (metadata.has("model")) {
                    SkinVariant fromModel = SkinVariant.fromName(metadata.get("model").getAsString());
                    if (fromModel != null) {
                        variant = fromModel;
                    }
                }
            }

            JsonObject cape = textures.has("CAPE") ? textures.getAsJsonObject("CAPE") : null;
            // The cape is optional. When it is absent or its download fails, any existing cape.png
            // is deleted so an older cape does not stay next to the new skin, and the skin result
            // is still returned.
            if (cape == null || !cape.has("url")
                    || !downloadImage(cape.get("url").getAsString(), playerFolder.resolve("cape.png"))) {
                deleteQuietly(playerFolder.resolve("cape.png"));
            }
            return variant;
        } catch (Exception e) {
            StraySkins.LOGGER.warn("[Mojang] 写入纹理失败: {}", e.getMessage());
            return null;
        }
    }

    /** GET 文本（走启动器代理优先，失败回退直连），失败返回 null。 */
    private static String httpGet(String url) {
        if (url == null) {
            return null;
        }
        // Candidates are tried in order: the proxied URL (only if it differs from the original),
        // then the original, then a direct URL rebuilt from a "/https/" segment if that is not
        // already in the list.
        List<String> candidates = new ArrayList<>();
        String proxied = WebUtils.toLauncherProxiedUrl(url);
        if (proxied != null && !proxied.equals(url)) {
            candidates.add(proxied);
        }
        candidates.add(url);
        String direct = directFromProxied(url);
        if (direct != null && !candidates.contains(direct)) {
            candidates.add(direct);
        }

        // The first HTTP 200 response wins. Non-200 codes and exceptions move on to the next
        // candidate without logging, and null comes back only after every candidate fails.
        for (String candidate : candidates) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(candidate).openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent", WebUtils.getUserAgent());
                // Each attempt has its own 8-second connect and read timeouts, so three failing
                // candidates can take several times that long in total.
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                if (connection.getResponseCode() != 200) {
                    continue;
                }
                try (InputStream in = connection.getInputStream()) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } catch (Exception ignored) {
                // 尝试下一个候选地址
            } finally {
                // Disconnect runs in finally, so it happens on return, on continue and on
                // exception.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        return null;
    }

    /** 从代理地址中提取原始直连地址；失败返回 null。 */
    private static String directFromProxied(String url) {
        int idx = url.indexOf("/https/");
        if (idx < 0) {
            return null;
        }
        String rest = url.substring(idx + "/https/".length());
        return rest.isEmpty() ? null : "https://" + rest;
    }

    /** 下载图片到本地（走启动器代理优先，失败回退直连），成功返回 true。 */
    private static boolean downloadImage(String urlString, Path outputFile) {
        if (urlString == null) {
            return false;
        }
        // Unlike httpGet, there is no third candidate rebuilt from a "/https/" segment: only the
        // proxied URL (if different) and then the original are tried.
        List<String> candidates = new ArrayList<>();
        String proxied = WebUtils.toLauncherProxiedUrl(urlString);
        if (proxied != null && !proxied.equals(urlString)) {
            candidates.add(proxied);
        }
        candidates.add(urlString);
        for (String candidate : candidates) {
            // tryDownload logs each failure itself, so a failed proxy attempt is logged even when
            // the original URL then succeeds.
            if (tryDownload(candidate, outputFile)) {
                return true;
            }
        }
        return false;
    }

    private static boolean tryDownload(String urlString, Path outputFile) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Uses shorter 5-second timeouts than httpGet and sets no User-Agent header.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            int code = connection.getResponseCode();
            if (code == 200) {
                try (InputStream in = connection.getInputStream()) {
                    if (outputFile.getParent() != null) {
                        Files.createDirectories(outputFile.getParent());
                    }
                    // REPLACE_EXISTING overwrites the skin.png or cape.png from an earlier
                    // download.
                    Files.copy(in, outputFile, StandardCopyOption.REPLACE_EXISTING);
                }
                // 上限检查 20MB
                if (Files.size(outputFile) > ImageUtils.MAX_IMAGE_FILE_SIZE) {
                    // The size is checked only after the whole body is written. Deleting the file
                    // and returning false keeps an oversized image off disk and lets downloadImage
                    // try its next candidate.
                    Files.deleteIfExists(outputFile);
                    StraySkins.LOGGER.warn("下载的图片超过大小上限，已删除: {}", outputFile);
                    return false;
                }
                return true;
            }
            StraySkins.LOGGER.warn("下载图片失败，HTTP状态码: {} ({})", code, urlString);
            return false;
        } catch (Exception e) {
            StraySkins.LOGGER.warn("下载图片失败: {} ({})", e.getMessage(), urlString);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Used for cape cleanup, where a failure to delete must not fail a skin download that already
     * succeeded.
     */
    private static void deleteQuietly(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (Exception ignored) {
            // 忽略
        }
    }

    /**
     * 从官方 API 获取默认皮肤
     * @param profile 玩家档案
     * @return 皮肤属性
     */
    public static Property fetchDefaultSkin(GameProfile profile) {
        // Strips the dashes from the UUID to get the 32-character form used in the session URL.
        // The first textures property is returned with its base64 value passed through undecoded
        // and an empty signature. A non-200 response, a missing textures entry or any exception
        // falls through to the empty fallback below.
        HttpURLConnection connection = null;
        try {
            String apiUrl = "https://sessionserver.mojang.com/session/minecraft/profile/" 
                    + profile.id().toString().replace("-", "");
            URL url = new URL(apiUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            
            if (connection.getResponseCode() == 200) {
                try (InputStream inputStream = connection.getInputStream()) {
                    String response = new String(inputStream.readAllBytes());
                    JsonObject session = JsonParser.parseString(response).getAsJsonObject();
                    for (JsonElement element : session.getAsJsonArray("properties")) {
                        JsonObject property = element.getAsJsonObject();
                        if ("textures".equals(property.get("name").getAsString())) {
                            String base64Value = property.get("value").getAsString();
                            return new Property("textures", base64Value, "");
                        }
                    }
                }
            }
        } catch (Exception e) {
            StraySkins.LOGGER.warn("无法从 API 获取默认皮肤: {}", e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        
        // 拿不到默认皮肤就创建个空的
        StraySkins.LOGGER.info("无法获取默认皮肤，创建空纹理");
        // Builds {"textures":{}} with JsonUtils.GSON and base64-encodes it, so callers still get a
        // decodable textures property that simply has no SKIN or CAPE.
        JsonObject emptyTextures = new JsonObject();
        emptyTextures.add("textures", new JsonObject());
        String base64Textures = Base64.getEncoder().encodeToString(
                JsonUtils.GSON.toJson(emptyTextures).getBytes(StandardCharsets.UTF_8));
        return new Property("textures", base64Textures, "");
    }
}
