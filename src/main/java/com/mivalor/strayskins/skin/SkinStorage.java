/*
 * Saves and reads each player's SkinValue by name through SkinIO, and rebuilds local appearances
 * from skin.png and cape.png in the player's save directory. One shared instance is installed with
 * setInstance, and getInstance returns null until then. isSavedAppearanceIncomplete and
 * loadSavedAppearance each decode the saved property into JSON, and the join flow calls them one
 * after the other.
 */
package com.mivalor.strayskins.skin;

import com.google.gson.JsonObject;
import com.mivalor.strayskins.StraySkins;
import com.mivalor.strayskins.util.JsonUtils;
import com.mojang.authlib.properties.Property;

import java.nio.file.Files;
import java.nio.file.Path;

/// 皮肤业务逻辑层，委托 SkinIO 进行文件读写。
///
/// 本地外观通过 [LocalSkinSigner] 从玩家保存目录中的文件重建 Property。
public class SkinStorage {

    private static volatile SkinStorage instance;

    public static SkinStorage getInstance() {
        return instance;
    }

    public static void setInstance(SkinStorage storage) {
        instance = storage;
    }

    private final SkinIO skinIO;

    public SkinStorage(SkinIO skinIO) {
        this.skinIO = skinIO;
    }

    public SkinValue getSkin(String playerName) {
        return skinIO.loadSkin(playerName);
    }

    /**
     * A null value is stored as EMPTY, which the join-time restore treats as nothing to restore.
     */
    public boolean setSkin(String playerName, SkinValue value) {
        if (value == null) {
            value = SkinValue.EMPTY;
        }
        return skinIO.saveSkin(playerName, value);
    }

    /// 检查 saved 中是否有本地文件（SKIN 或 CAPE）缺失。
    /// 保存 JSON 中某一项为本地 url 但对应文件不存在时返回 true。
    public boolean isSavedAppearanceIncomplete(String playerName, SkinValue saved) {
        if (saved == null || saved.value() == null) return false;

        Path dir = skinIO.getPlayerSaveDir(playerName);
        JsonObject texturesJson =
                JsonUtils.skinPropertyToJson(saved.value());
        // A value that does not decode or has no textures object counts as complete, so the
        // restore goes ahead.
        if (texturesJson == null || !texturesJson.has("textures")) return false;

        JsonObject textures = texturesJson.getAsJsonObject("textures");

        // Only entries that point at local files count; a SKIN or CAPE with a remote url never
        // makes the appearance incomplete.
        boolean missingSkin = textures.has("SKIN")
                && isLocalUrl(textures.getAsJsonObject("SKIN"))
                && !Files.isRegularFile(dir.resolve("skin.png"));

        boolean missingCape = textures.has("CAPE")
                && isLocalUrl(textures.getAsJsonObject("CAPE"))
                && !Files.isRegularFile(dir.resolve("cape.png"));

        return missingSkin || missingCape;
    }

    private static boolean isLocalUrl(JsonObject entry) {
        if (entry == null || !entry.has("url")) return false;
        String url = entry.get("url").getAsString();
        // Matches LocalSkinSigner.HOST_PLACEHOLDER by its literal value, and also accepts file:
        // URLs.
        return url.contains("__SKINHOST__") || url.startsWith("file:");
    }

    /// 尝试重新加载玩家保存的本地外观文件。
    public SkinValue loadSavedAppearance(String playerName, SkinValue saved) {
        if (saved == null || saved.value() == null) return null;

        Path dir = skinIO.getPlayerSaveDir(playerName);
        Path skinFile = dir.resolve("skin.png");
        Path capeFile = dir.resolve("cape.png");

        // skin.png is required; a missing cape.png is allowed and leaves CAPE out of the rebuilt
        // property.
        if (!Files.isRegularFile(skinFile)) return null;

        try {
            JsonObject texturesJson =
                    JsonUtils.skinPropertyToJson(saved.value());
            if (texturesJson != null && texturesJson.has("textures")) {
                JsonObject textures = texturesJson.getAsJsonObject("textures");
                if (textures.has("SKIN") && !Files.isRegularFile(skinFile)) {
                    StraySkins.LOGGER.warn("\u73a9\u5bb6 {} \u5df2\u4fdd\u5b58\u76ae\u80a4\u4f46\u73a9\u5bb6\u6587\u4ef6\u5939\u7f3a\u5c11 skin.png", playerName);
                }
                if (textures.has("CAPE") && !Files.isRegularFile(capeFile)) {
                    StraySkins.LOGGER.warn("\u73a9\u5bb6 {} \u5df2\u4fdd\u5b58\u62ab\u98ce\u4f46\u73a9\u5bb6\u6587\u4ef6\u5939\u7f3a\u5c11 cape.png", playerName);
                }
            }

            // Rebuilding from the current files refreshes the urls and the content hash, while
            // provider, argument and variant carry over from the saved value. An unset skin root
            // throws IllegalStateException here, and the catch turns it into null.
            Property prop =
                    LocalSkinSigner.buildLocalProperty(skinFile, capeFile, saved.variant());
            return new SkinValue(saved.provider(), saved.argument(), saved.variant(), prop);
        } catch (Exception e) {
            StraySkins.LOGGER.warn("\u91cd\u65b0\u52a0\u8f7d\u73a9\u5bb6\u5916\u89c2\u5931\u8d25: {}", playerName, e);
            return null;
        }
    }

}
