/*
 * Persists each player's applied appearance. saveSkin writes provider, argument, variant name and
 * the raw textures value and signature as JSON, and mirrors the local texture files next to it.
 * loadSkin rebuilds a SkinValue from that JSON. The Base64 textures value is decoded only to find
 * the SKIN and CAPE URLs, and it is stored verbatim so its signature still matches.
 */
package com.mivalor.strayskins.skin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivalor.strayskins.StraySkins;
import com.mivalor.strayskins.util.JsonUtils;
import com.mojang.authlib.properties.Property;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/// 每个玩家的外观存储：serverDir/strayskins/player/<name>/ 下的 skin.json，
/// 以及与外观中本地纹理保持一致的 skin.png / cape.png。
public class SkinIO {

    private static final String VALUE_FILE = "skin.json";
    private static final String LOCAL_URL_PREFIX = "http://" + LocalSkinSigner.HOST_PLACEHOLDER;

    private final Path serverDir;

    public SkinIO(Path serverDir) {
        this.serverDir = serverDir;
    }

    public Path getPlayerSaveDir(String playerName) {
        return serverDir.resolve("strayskins").resolve("player").resolve(playerName);
    }

    /// 写入外观；本地纹理文件复制为 skin.png / cape.png，外观中已没有的纹理删除其副本。IO 失败返回 false。
    public boolean saveSkin(String playerName, SkinValue value) {
        try {
            Path dir = getPlayerSaveDir(playerName);
            Files.createDirectories(dir);
            JsonObject root = JsonUtils.skinPropertyToJson(value.value());
            // A textures property that is absent or cannot be decoded leaves textures null, which
            // makes both syncTexture calls delete their copies.
            JsonObject textures = root != null && root.has("textures") ? root.getAsJsonObject("textures") : null;
            syncTexture(textures, "SKIN", dir.resolve("skin.png"));
            syncTexture(textures, "CAPE", dir.resolve("cape.png"));

            JsonObject json = new JsonObject();
            json.addProperty("provider", value.provider());
            json.addProperty("argument", value.argument());
            // The enum name (CLASSIC or SLIM) is stored so loadSkin can use valueOf. A null
            // variant is written as JSON null.
            json.addProperty("variant", value.variant() != null ? value.variant().name() : null);
            // With no textures property, as in SkinValue.EMPTY, value and signature are left out,
            // and loadSkin then reads value as null.
            if (value.value() != null) {
                json.addProperty("value", value.value().value());
                json.addProperty("signature", value.value().signature());
            }
            // The JSON is written only after both texture copies succeed, so an IOException while
            // copying leaves the previous skin.json in place.
            Files.writeString(dir.resolve(VALUE_FILE), JsonUtils.GSON.toJson(json));
            return true;
        } catch (IOException e) {
            StraySkins.LOGGER.error("保存玩家 {} 的外观失败: {}", playerName, e.getMessage(), e);
            return false;
        }
    }

    private static void syncTexture(JsonObject textures, String type, Path copy) throws IOException {
        // A texture type missing from the appearance means it was removed, so any leftover copy is
        // deleted.
        if (textures == null || !textures.has(type)) {
            Files.deleteIfExists(copy);
            return;
        }
        JsonObject entry = textures.getAsJsonObject(type);
        String url = entry.has("url") ? entry.get("url").getAsString() : "";
        // Non-local URLs, such as Mojang texture URLs, are neither copied nor deleted, so an older
        // copy stays.
        if (!url.startsWith(LOCAL_URL_PREFIX + "/")) return;
        // Only the part after the host prefix, starting with "/", is handed to resolveFromUrlPath.
        Path source = LocalSkinSigner.resolveFromUrlPath(url.substring(LOCAL_URL_PREFIX.length()));
        // Skipping when source already equals the copy avoids copying skin.png or cape.png onto
        // itself.
        if (source != null && Files.isRegularFile(source) && !source.equals(copy.toAbsolutePath().normalize())) {
            Files.copy(source, copy, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /// 读回保存的外观；没有或无法读取时返回 null。
    public SkinValue loadSkin(String playerName) {
        Path file = getPlayerSaveDir(playerName).resolve(VALUE_FILE);
        // A player with no saved file is the normal case and gets null without a log entry.
        if (!Files.isRegularFile(file)) return null;
        try {
            // A parse error, a non-object root, or a variant name that valueOf rejects all land in
            // the catch and yield null.
            JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            String variant = string(json, "variant");
            String value = string(json, "value");
            return new SkinValue(string(json, "provider"), string(json, "argument"),
                    variant != null ? SkinVariant.valueOf(variant) : null,
                    value != null ? new Property("textures", value, string(json, "signature")) : null);
        } catch (Exception e) {
            StraySkins.LOGGER.warn("读取玩家 {} 的外观失败: {}", playerName, e.getMessage());
            return null;
        }
    }

    private static String string(JsonObject json, String key) {
        // Absent keys and JSON nulls, such as a null variant as written by saveSkin, both map to
        // null.
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }
}
