/*
 * Exchanges player skin and cape PNGs between a Fabric client and server over three custom play
 * payloads. On each join the client Base64-encodes its own skin and cape from the game directory's
 * strayskins folder into one JSON object and sends it. The server writes only the entries named
 * after the sender, records the name-to-UUID mapping, and auto-loads an appearance for names it
 * has not mapped yet. Separately, the client can request a PNG by a path relative to strayskins;
 * the server replies with the bytes or an empty array, and the client saves the file and wakes the
 * waiting caller through a future keyed by that path. Every init method registers the payload
 * types before any receiver is attached.
 */
package com.mivalor.strayskins.network;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivalor.strayskins.StraySkins;
import com.mivalor.strayskins.player.AppearanceService;
import com.mivalor.strayskins.util.ImageUtils;
import com.mivalor.strayskins.util.PlayerMapping;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;

public class SkinSyncNetwork {

    /**
     * Futures waiting for image replies, keyed by the requested path string. The map is shared
     * between the thread calling requestSkinImage and the client thread running receiveImage,
     * hence the concurrent map. computeIfAbsent makes simultaneous requests for the same path
     * share one future.
     */
    private static final Map<String, CompletableFuture<byte[]>> PENDING_IMAGE_REQUESTS = new ConcurrentHashMap<>();
    /**
     * Caps the whole JSON string on the sending side and each Base64 entry on the receiving side.
     */
    private static final int MAX_UPLOAD_BASE64_LENGTH = SkinPackets.MAX_UPLOAD_BASE64_LENGTH;

    // ==================== 客户端初始化 ====================

    public static void initClient() {
        // The client registers both directions, serverbound for the upload and image request and
        // clientbound for the image reply, so it can encode and decode all three payloads.
        PayloadTypeRegistry.serverboundPlay()
                .register(SkinPackets.SkinSyncPayload.TYPE, SkinPackets.SkinSyncPayload.CODEC);

        // 注册图片请求（客户端→服务端）
        PayloadTypeRegistry.serverboundPlay()
                .register(SkinPackets.SkinImageRequestPayload.TYPE, SkinPackets.SkinImageRequestPayload.CODEC);

        // 注册图片下发（服务端→客户端）
        PayloadTypeRegistry.clientboundPlay()
                .register(SkinPackets.SkinImagePayload.TYPE, SkinPackets.SkinImagePayload.CODEC);

        // 注册客户端接收图片的处理
        ClientPlayNetworking.registerGlobalReceiver(SkinPackets.SkinImagePayload.TYPE, (payload, context) -> {
            // The receiver callback runs off the client thread; receiveImage is handed to the
            // client thread, so the file write and the future completion happen there.
            context.client().execute(() -> {
                receiveImage(payload);
            });
        });

        // The upload is sent once per connection, right after joining.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            sendSkinDataToServer(client);
        });
    }

    // ==================== 服务端接收逻辑（可复用） ====================

    private static void registerGlobalReceiver() {
        ServerPlayNetworking.registerGlobalReceiver(SkinPackets.SkinSyncPayload.TYPE,
            (SkinPackets.SkinSyncPayload payload, ServerPlayNetworking.Context context) -> {
                String data = payload.data();
                // The payload string is read on the network thread, and all file and player work
                // is deferred to the server thread.
                context.server().execute(() -> {
                    // Fake players neither store skins nor update the mapping.
                    if (PlayerMapping.isFakePlayer(context.player())) {
                        return;
                    }

                    // An empty JSON object means the client had nothing to send or dropped an
                    // oversized upload. The file write is skipped, but the mapping update below
                    // still runs.
                    if (!data.equals("{}")) {
                        if (!receiveSkinData(context.server(), context.player().getName().getString(), data)) {
                            StraySkins.LOGGER.warn("玩家 {} 上传的皮肤数据未能写入服务端", context.player().getName().getString());
                        }
                    }

                    String playerName = context.player().getGameProfile().name();
                    UUID playerUUID = context.player().getGameProfile().id();

                    if (playerName != null && playerUUID != null) {
                        Path serverDir = context.server().getServerDirectory();
                        Path playerFile = serverDir.resolve("strayskins").resolve("player.txt");
                        // Newness must be decided before updatePlayerMapping runs, because
                        // afterwards the name is always present. A missing mapping file counts as
                        // new.
                        boolean isNewPlayer = false;

                        try {
                            if (!Files.exists(playerFile)) {
                                isNewPlayer = true;
                            } else {
                                Map<String, UUID> playerMap = PlayerMapping.loadPlayerMapping(playerFile);
                                if (!playerMap.containsKey(playerName)) {
                                    isNewPlayer = true;
                                }
                            }
                        } catch (Exception e) {
                            // If loading the mapping throws, isNewPlayer stays false and no
                            // appearance is auto-loaded for this join.
                            StraySkins.LOGGER.error("检查玩家映射失败: {}", e.getMessage());
                        }

                        // Runs for every non-fake upload, new or not, so the stored UUID follows
                        // the current profile.
                        PlayerMapping.updatePlayerMapping(context.server().getServerDirectory(), playerName, playerUUID);

                        if (isNewPlayer) {
                            StraySkins.LOGGER.info("检测到新玩家 {}，自动加载外观", playerName);
                            // Fires only the first time this profile name is seen in player.txt.
                            AppearanceService.autoLoadAppearance(context.player());
                        }
                    }
                });
            }
        );

        // 注册图片请求处理（服务端→客户端下发）
        ServerPlayNetworking.registerGlobalReceiver(SkinPackets.SkinImageRequestPayload.TYPE,
            (SkinPackets.SkinImageRequestPayload payload, ServerPlayNetworking.Context context) -> {
                context.server().execute(() -> {
                    try {
                        String relPath = payload.path();
                        // 仅允许png文件
                        if (relPath == null || !relPath.toLowerCase(Locale.ROOT).endsWith(".png")) {
                            ServerPlayNetworking.send(context.player(), new SkinPackets.SkinImagePayload(relPath, new byte[0]));
                            return;
                        }
                        Path serverDir = context.server().getServerDirectory();
                        // Normalizing first and then checking the prefix rejects paths that climb
                        // out of strayskins. For example, "../../x.png" resolves outside root and
                        // gets an empty reply. An absolute path also fails the check, because
                        // resolve returns it unchanged.
                        Path file = serverDir.resolve("strayskins").resolve(relPath).normalize();
                        // 路径安全检查
                        Path root = serverDir.resolve("strayskins").normalize();
                        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                            StraySkins.LOGGER.debug("[SkinImage] 请求的图片不存在，立即回复空: {}", relPath);
                            ServerPlayNetworking.send(context.player(), new SkinPackets.SkinImagePayload(relPath, new byte[0]));
                            return;
                        }
                        byte[] data = Files.readAllBytes(file);
                        // 大小限制
                        if (data.length > ImageUtils.MAX_IMAGE_FILE_SIZE) {
                            StraySkins.LOGGER.warn("[SkinImage] 图片超过帧上限，拒绝下发: {} ({} bytes)", relPath, data.length);
                            ServerPlayNetworking.send(context.player(), new SkinPackets.SkinImagePayload(relPath, new byte[0]));
                            return;
                        }
                        ServerPlayNetworking.send(context.player(), new SkinPackets.SkinImagePayload(relPath, data));
                        StraySkins.LOGGER.debug("[SkinImage] 下发图片 {} 给 {}", relPath, context.player().getName().getString());
                    } catch (IOException e) {
                        StraySkins.LOGGER.error("[SkinImage] 读取图片失败: {}", payload.path(), e);
                    }
                });
            });
    }

    // ==================== 图片下发请求与接收 ====================

    public static byte[] requestSkinImage(String path) {
        // Blocks the calling thread for up to 5 seconds. It returns the image bytes, or null on an
        // empty reply, a timeout or any other failure. The future is registered before the request
        // is sent, so a fast reply can always find it.
        CompletableFuture<byte[]> future = PENDING_IMAGE_REQUESTS.computeIfAbsent(path, k -> new CompletableFuture<>());
        try {
            // 发送请求包至服务端
            ClientPlayNetworking.send(new SkinPackets.SkinImageRequestPayload(path));
            // 阻塞等待图片，设置超时以免永久阻塞
            byte[] data = future.get(5, TimeUnit.SECONDS);
            if (data == null || data.length == 0) return null;
            return data;
        } catch (Exception e) {
            StraySkins.LOGGER.warn("[SkinImage] 请求图片超时或失败: {}", path);
            return null;
        } finally {
            // The two-argument remove deletes the entry only if it still maps to this same future.
            // Usually receiveImage has already removed it.
            PENDING_IMAGE_REQUESTS.remove(path, future);
        }
    }

    /**
     * Removes the pending future for the path and completes it on every branch, including the
     * exception path, so requestSkinImage never waits the full timeout once a reply arrives. A
     * reply that nobody is waiting for is still saved to disk.
     */
    private static void receiveImage(SkinPackets.SkinImagePayload payload) {
        CompletableFuture<byte[]> future = null;
        try {
            byte[] data = payload.data();
            future = PENDING_IMAGE_REQUESTS.remove(payload.path());
            // An empty array is the server's "not available" answer and becomes null for the
            // waiter.
            if (data == null || data.length == 0) {
                if (future != null) future.complete(null);
                return;
            }
            Minecraft client = Minecraft.getInstance();
            // Without a game directory the bytes are still handed to the waiter; they are just not
            // cached on disk.
            if (client == null || client.gameDirectory == null) {
                if (future != null) future.complete(data);
                return;
            }
            Path root = client.gameDirectory.toPath().resolve("strayskins").normalize();
            Path target = root.resolve(payload.path()).normalize();
            // This applies the same escape check as the server, against the client's own
            // strayskins folder. A path that would land outside it is neither written nor
            // returned.
            if (!target.startsWith(root)) {
                StraySkins.LOGGER.warn("[SkinImage] 非法路径: {}", payload.path());
                if (future != null) future.complete(null);
                return;
            }
            Files.createDirectories(target.getParent());
            Files.write(target, data);
            StraySkins.LOGGER.debug("[SkinImage] 客户端已保存图片: {}", target);
            if (future != null) future.complete(data);
        } catch (Exception e) {
            StraySkins.LOGGER.error("[SkinImage] 客户端保存图片失败: {}", payload.path(), e);
            if (future != null) future.complete(null);
        }
    }

    // ==================== 服务端：单人游戏（集成服务器） ====================

    /**
     * 用于集成服务器：载荷类型可能已被注册，重复注册时忽略异常。
     */
    public static void initServerForIntegrated() {
        // In singleplayer, initClient may already have registered these types in the same process.
        // Each catch treats IllegalArgumentException as "already registered," so the receivers are
        // attached either way.
        try {
            PayloadTypeRegistry.serverboundPlay()
                    .register(SkinPackets.SkinSyncPayload.TYPE, SkinPackets.SkinSyncPayload.CODEC);
        } catch (IllegalArgumentException ignored) {}
        // 注册图片请求（c2s）
        try {
            PayloadTypeRegistry.serverboundPlay()
                    .register(SkinPackets.SkinImageRequestPayload.TYPE, SkinPackets.SkinImageRequestPayload.CODEC);
        } catch (IllegalArgumentException ignored) {}
        // 注册图片下发（s2c）
        try {
            PayloadTypeRegistry.clientboundPlay()
                    .register(SkinPackets.SkinImagePayload.TYPE, SkinPackets.SkinImagePayload.CODEC);
        } catch (IllegalArgumentException ignored) {}
        registerGlobalReceiver();
    }

    // ==================== 服务端：专用服务器 ====================

    public static void initServer() {
        // On a dedicated server there is no catch here, so a failed registration propagates out of
        // this method.
        PayloadTypeRegistry.serverboundPlay()
                .register(SkinPackets.SkinSyncPayload.TYPE, SkinPackets.SkinSyncPayload.CODEC);

        // 注册图片请求（c2s）
        PayloadTypeRegistry.serverboundPlay()
                .register(SkinPackets.SkinImageRequestPayload.TYPE, SkinPackets.SkinImageRequestPayload.CODEC);

        // 注册图片下发（s2c）
        PayloadTypeRegistry.clientboundPlay()
                .register(SkinPackets.SkinImagePayload.TYPE, SkinPackets.SkinImagePayload.CODEC);

        registerGlobalReceiver();
    }

    /**
     * Only the local user's <name>.png in the skin and cape subfolders is read. If there is no
     * user or no strayskins folder, nothing is sent, so the server also skips its mapping update
     * and auto-load for this join.
     */
    private static void sendSkinDataToServer(Minecraft client) {
        try {
            if (client.getUser() == null) {
                return;
            }
            Path gameDir = client.gameDirectory.toPath();
            Path modDir = gameDir.resolve("strayskins");
            if (!Files.exists(modDir)) {
                return;
            }

            String playerName = client.getUser().getName();
            String fileName = playerName + ".png";
            
            JsonObject skinObj = new JsonObject();
            Path skinFile = modDir.resolve("skin").resolve(fileName);
            if (Files.exists(skinFile)) {
                skinObj.addProperty(fileName, Base64.getEncoder().encodeToString(Files.readAllBytes(skinFile)));
            }

            JsonObject capeObj = new JsonObject();
            Path capeFile = modDir.resolve("cape").resolve(fileName);
            if (Files.exists(capeFile)) {
                capeObj.addProperty(fileName, Base64.getEncoder().encodeToString(Files.readAllBytes(capeFile)));
            }
            
            JsonObject syncData = new JsonObject();
            // Empty sections are left out. With neither file present, the JSON is an empty object
            // and the server skips the file write.
            if (!skinObj.isEmpty()) {
                syncData.add("skins", skinObj);
            }
            if (!capeObj.isEmpty()) {
                syncData.add("capes", capeObj);
            }
            
            String jsonData = syncData.toString();

            // The cape is sacrificed first. For example, if the skin alone fits under the limit
            // but skin plus cape does not, the cape is removed and the size is checked again. The
            // length is measured on the whole JSON, including keys and quotes.
            if (jsonData.length() > MAX_UPLOAD_BASE64_LENGTH && syncData.has("capes")) {
                StraySkins.LOGGER.warn("皮肤+披风上传超过帧上限，丢弃披风: {}", capeFile);
                syncData.remove("capes");
                jsonData = syncData.toString();
            }

            if (jsonData.length() > MAX_UPLOAD_BASE64_LENGTH) {
                StraySkins.LOGGER.warn("皮肤上传超过帧上限，跳过上传: {}", skinFile);
                // An empty object is still sent instead of nothing, so the server-side mapping and
                // new-player handling still run.
                jsonData = new JsonObject().toString();
            }

            ClientPlayNetworking.send(new SkinPackets.SkinSyncPayload(jsonData));
        } catch (Exception e) {
            StraySkins.LOGGER.error("发送皮肤数据失败: {}", e.getMessage(), e);
        }
    }

    /**
     * Returns false on any exception, such as malformed JSON, a non-object value or invalid
     * Base64. Files already written earlier in the same call stay on disk.
     */
    private static boolean receiveSkinData(MinecraftServer server, String playerName, String data) {
        try {
            Path serverDir = server.getServerDirectory();
            Path modDir = serverDir.resolve("strayskins");
            if (!Files.exists(modDir)) {
                Files.createDirectories(modDir);
            }

            JsonObject syncData = JsonParser.parseString(data).getAsJsonObject();

            // 处理皮肤
            if (syncData.has("skins")) {
                Path skinDir = modDir.resolve("skin");
                if (!Files.exists(skinDir)) {
                    Files.createDirectories(skinDir);
                }
                JsonObject skins = syncData.getAsJsonObject("skins");
                for (String fileName : skins.keySet()) {
                    // Each entry must pass, in order: a valid file name, exactly matching the
                    // sender's "<name>.png", a Base64 length within the limit, and a resolved path
                    // inside the skin folder.
                    if (!isValidFileName(fileName)) {
                        StraySkins.LOGGER.warn("服务器接收皮肤数据时跳过非法文件名: {}", fileName);
                        continue;
                    }
                    // A sender can only overwrite its own file. Entries named after other players
                    // are logged and skipped.
                    if (playerName != null && fileName.equals(playerName + ".png")) {
                        String base64Data = skins.get(fileName).getAsString();
                        if (base64Data.length() > MAX_UPLOAD_BASE64_LENGTH) {
                            StraySkins.LOGGER.warn("服务器接收皮肤数据时跳过超大文件: {}", fileName);
                            continue;
                        }
                        // Invalid Base64 throws here, which aborts the whole call, including the
                        // cape section, and returns false.
                        byte[] fileData = Base64.getDecoder().decode(base64Data);
                        Path filePath = skinDir.resolve(fileName).normalize();
                        // The separator and ".." checks in isValidFileName already rule out
                        // escapes; this check is a second guard on the resolved path.
                        if (!filePath.startsWith(skinDir)) {
                            StraySkins.LOGGER.warn("服务器接收皮肤数据时跳过越界路径: {}", fileName);
                            continue;
                        }
                        Files.write(filePath, fileData);
                    } else {
                        StraySkins.LOGGER.warn("服务器接收皮肤数据时跳过越权文件名: {} (发送者: {})", fileName, playerName);
                    }
                }
            }

            // 处理披风
            if (syncData.has("capes")) {
                // Capes follow exactly the same per-entry checks as skins, but are written under
                // the cape folder.
                Path capeDir = modDir.resolve("cape");
                if (!Files.exists(capeDir)) {
                    Files.createDirectories(capeDir);
                }
                JsonObject capes = syncData.getAsJsonObject("capes");
                // The cape loop repeats the skin loop's order of checks: valid name, exact
                // "<sender>.png" match, Base64 length within the limit, and a resolved path inside
                // capeDir.
                for (String fileName : capes.keySet()) {
                    if (!isValidFileName(fileName)) {
                        StraySkins.LOGGER.warn("服务器接收披风数据时跳过非法文件名: {}", fileName);
                        continue;
                    }
                    if (playerName != null && fileName.equals(playerName + ".png")) {
                        String base64Data = capes.get(fileName).getAsString();
                        if (base64Data.length() > MAX_UPLOAD_BASE64_LENGTH) {
                            StraySkins.LOGGER.warn("服务器接收披风数据时跳过超大文件: {}", fileName);
                            continue;
                        }
                        // As with skins, invalid Base64 throws here and ends the whole call with
                        // false.
                        byte[] fileData = Base64.getDecoder().decode(base64Data);
                        Path filePath = capeDir.resolve(fileName).normalize();
                        if (!filePath.startsWith(capeDir)) {
                            StraySkins.LOGGER.warn("服务器接收披风数据时跳过越界路径: {}", fileName);
                            continue;
                        }
                        Files.write(filePath, fileData);
                    } else {
                        StraySkins.LOGGER.warn("服务器接收披风数据时跳过越权文件名: {} (发送者: {})", fileName, playerName);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            StraySkins.LOGGER.error("服务器接收皮肤数据失败: {}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Allows names from 5 to 200 characters that end in ".png". For example, "a.png" (length 5)
     * passes, while ".png" fails both the length and the leading-dot checks. Separators, "..", and
     * ISO control characters are rejected anywhere in the name.
     */
    private static boolean isValidFileName(String fileName) {
        if (fileName == null || fileName.length() < 5 || fileName.length() > 200) return false;
        if (!fileName.endsWith(".png")) return false;
        if (fileName.startsWith(".")) return false;
        if (fileName.contains("..") || fileName.contains("/") || fileName.contains("\\")) return false;
        for (int i = 0; i < fileName.length(); i++) {
            char c = fileName.charAt(i);
            if (Character.isISOControl(c)) return false;
        }
        return true;
    }
}
