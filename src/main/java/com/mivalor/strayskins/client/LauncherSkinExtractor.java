/*
 * Downloads the signed-in player's skin and cape images from the public session server into
 * strayskins/skin and strayskins/cape under the game directory, each named after the player.
 * extract fetches the profile by its undashed UUID and pulls out the Base64 textures value by
 * string search rather than a JSON parser. It decodes that value and finds the url after the SKIN
 * and CAPE keys. Each url goes to downloadSkin. Failures are logged and caught here, so the
 * asynchronous caller sees no exception.
 */
package com.mivalor.strayskins.client;

import com.mivalor.strayskins.StraySkins;
import com.mivalor.strayskins.util.ImageUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;

import net.minecraft.client.Minecraft;

/**
 * 从Mojang API获取登录用户的皮肤数据
 */
public final class LauncherSkinExtractor {

    private LauncherSkinExtractor() {}

    /**
     * 获取并下载当前登录用户的皮肤和披风到指定目录
     */
    public static void extract(Minecraft client) {
        try {
            // With no user session, extraction stops before any directory is created.
            if (client.getUser() == null) {
                StraySkins.LOGGER.error("会话为空，无法提取皮肤");
                return;
            }

            // 准备存储路径
            Path gameDir = client.gameDirectory.toPath();
            Path modDir = gameDir.resolve("strayskins");
            Path skinDir = modDir.resolve("skin");
            Path capeDir = modDir.resolve("cape");

            // 确保目录存在
            if (!Files.exists(modDir)) {
                // createDirectories also makes missing parents, so the exists checks only skip
                // redundant calls.
                Files.createDirectories(modDir);
            }
            if (!Files.exists(skinDir)) {
                Files.createDirectories(skinDir);
            }
            if (!Files.exists(capeDir)) {
                Files.createDirectories(capeDir);
            }

            String playerName = client.getUser().getName();
            // Without a profile id the request uses the literal unknown, and the non-200 branch
            // below logs whatever status comes back.
            String playerUUID = client.getUser().getProfileId() != null ?
                    client.getUser().getProfileId().toString().replace("-", "") : "unknown";

            // 从会话服务器获取玩家档案
            HttpURLConnection connection = null;
            try {
                String apiUrl = "https://sessionserver.mojang.com/session/minecraft/profile/" + playerUUID;
                URL url = new URL(apiUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // Both timeouts are 5 seconds; a timeout ends in the catch below, which logs it,
                // and the connection is still closed in finally.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);

                int responseCode = connection.getResponseCode();
                // Only status 200 is parsed; any other code is just logged.
                if (responseCode == 200) {
                    try (InputStream inputStream = connection.getInputStream()) {
                        // Bytes are decoded with the platform default charset. Whitespace around
                        // a colon between two strings is dropped, since the "value" search below
                        // expects "key":"value".
                        String response = new String(inputStream.readAllBytes()).replaceAll("\"\\s*:\\s*\"", "\":\"");

                        // 解析JSON响应来提取皮肤URL
                        int texturesStart = response.indexOf("\"textures\"");
                        if (texturesStart != -1) {
                            // The search starts at the textures key, so a value field earlier in
                            // the response is not matched.
                            int valueStart = response.indexOf("\"value\":\"", texturesStart);
                            if (valueStart != -1) {
                                valueStart += 9; // "value":"的长度
                                // The value ends at the next quote; the Base64 alphabet has no
                                // quote, so this spans the whole encoded string.
                                int valueEnd = response.indexOf("\"", valueStart);
                                if (valueEnd != -1) {
                                    String base64Value = response.substring(valueStart, valueEnd);
                                    // Invalid Base64 throws IllegalArgumentException, which the
                                    // catch below logs as a profile fetch failure.
                                    String decoded = new String(Base64.getDecoder().decode(base64Value));

                                    // 查找SKIN URL
                                    int skinIndex = decoded.indexOf("\"SKIN\"");
                                    // A missing SKIN key is silent; only a SKIN key without a url
                                    // field is logged.
                                    if (skinIndex != -1) {
                                        // 查找{"url":"格式
                                        int urlIndex = decoded.indexOf("\"url\": \"", skinIndex);
                                        if (urlIndex == -1) {
                                            urlIndex = decoded.indexOf("\"url\":\"", skinIndex);
                                        }
                                        if (urlIndex != -1) {
                                            // 跳过"url": "或"url":"
                                            if (decoded.charAt(urlIndex + 6) == ' ') {
                                                urlIndex += 8; // "url": "的长度
                                            } else {
                                                urlIndex += 7; // "url":"的长度
                                            }
                                            int urlEndIndex = decoded.indexOf("\"", urlIndex);
                                            if (urlEndIndex != -1) {
                                                String skinUrl = decoded.substring(urlIndex, urlEndIndex);

                                                // 下载皮肤
                                                Path skinFile = skinDir.resolve(playerName + ".png");
                                                // A failed skin download is logged inside
                                                // downloadSkin and does not stop the cape lookup
                                                // below.
                                                downloadSkin(skinUrl, skinFile);
                                            } else {
                                                StraySkins.LOGGER.error("未找到URL结束标记");
                                            }
                                        } else {
                                            StraySkins.LOGGER.error("未找到皮肤url字段");
                                        }
                                    }

                                    // 查找CAPE URL
                                    int capeIndex = decoded.indexOf("\"CAPE\"");
                                    // The cape lookup follows the skin lookup step for step but
                                    // starts at the CAPE key; a player without a cape logs
                                    // nothing.
                                    if (capeIndex != -1) {
                                        // 查找{"url":"格式
                                        int urlIndex = decoded.indexOf("\"url\": \"", capeIndex);
                                        if (urlIndex == -1) {
                                            urlIndex = decoded.indexOf("\"url\":\"", capeIndex);
                                        }
                                        if (urlIndex != -1) {
                                            // 跳过"url": "或"url":"
                                            if (decoded.charAt(urlIndex + 6) == ' ') {
                                                urlIndex += 8; // "url": "的长度
                                            } else {
                                                urlIndex += 7; // "url":"的长度
                                            }
                                            int urlEndIndex = decoded.indexOf("\"", urlIndex);
                                            if (urlEndIndex != -1) {
                                                String capeUrl = decoded.substring(urlIndex, urlEndIndex);

                                                // 下载披风
                                                Path capeFile = capeDir.resolve(playerName + ".png");
                                                downloadSkin(capeUrl, capeFile);
                                            } else {
                                                StraySkins.LOGGER.error("未找到披风URL结束标记");
                                            }
                                        } else {
                                            StraySkins.LOGGER.error("未找到披风url字段");
                                        }
                                    }
                                }
                            }
                        } else {
                            // Logged only when textures is missing; a missing value field or
                            // closing quote ends without a log.
                            StraySkins.LOGGER.warn("响应中未找到textures字段");
                        }
                    }
                } else {
                    StraySkins.LOGGER.warn("API请求失败，HTTP状态码: {}", responseCode);
                }
            } catch (Exception e) {
                // Network, I/O and Base64 errors from the profile step are logged here.
                StraySkins.LOGGER.error("获取玩家档案失败: {}", e.getMessage(), e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

        } catch (Exception e) {
            // The outer catch covers session access and directory creation that fail before any
            // request is made.
            StraySkins.LOGGER.error("提取皮肤时出错: {}", e.getMessage(), e);
        }
    }

    /**
     * 下载皮肤图片
     */
    private static void downloadSkin(String urlString, Path outputFile) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            int responseCode = connection.getResponseCode();
            // Only a 200 response writes the file; other codes leave any earlier file at that path
            // untouched.
            if (responseCode == 200) {
                try (InputStream inputStream = connection.getInputStream()) {
                    // Parent directories are created here too, so the method does not depend on
                    // extract having prepared them.
                    Files.createDirectories(outputFile.getParent());
                    // 直接写入文件，流式处理避免二次拷贝
                    Files.copy(inputStream, outputFile, StandardCopyOption.REPLACE_EXISTING);
                }

                // 校验文件大小（上限 20 MiB）
                if (Files.size(outputFile) > ImageUtils.MAX_IMAGE_FILE_SIZE) {
                    // Size is checked after the full copy, so an oversized image is written first
                    // and then deleted, leaving no file at that path.
                    Files.deleteIfExists(outputFile);
                    StraySkins.LOGGER.warn("下载的皮肤图片超过大小上限，已删除: {}", outputFile);
                }
            } else {
                StraySkins.LOGGER.error("下载失败，HTTP状态码: {}", responseCode);
            }
        } catch (IOException e) {
            StraySkins.LOGGER.error("下载皮肤图片失败: {}", e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
