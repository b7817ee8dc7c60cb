/*
 * Shared helpers for the appearance commands: running skin work off the server thread and
 * reporting back, building or stripping the base64 textures property, validating skin and cape
 * files, and turning exception text into translated player messages. runAsync runs a compute step
 * off the server thread and a finish step back on it, and finishApply or applySilent fit that
 * finish step by taking an AsyncSkinResult. autoLoadAppearance tries tryApplyLocal, then
 * tryApplyRandom, then a Mojang lookup, stopping at the first success. Both property builders work
 * on the player's current textures JSON, so entries they do not touch survive.
 */
package com.mivalor.strayskins.command;

import com.google.gson.JsonObject;
import com.mivalor.strayskins.StraySkins;
import com.mivalor.strayskins.skin.LocalSkinSigner;
import com.mivalor.strayskins.skin.SkinService;
import com.mivalor.strayskins.skin.SkinStorage;
import com.mivalor.strayskins.skin.SkinValue;
import com.mivalor.strayskins.skin.SkinVariant;
import com.mivalor.strayskins.util.ImageUtils;
import com.mivalor.strayskins.util.JsonUtils;
import com.mivalor.strayskins.util.PlayerMapping;
import com.mivalor.strayskins.util.PlayerUtils;
import com.mojang.authlib.properties.Property;
import com.mojang.brigadier.context.CommandContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * 外观相关命令的共享底座（非命令注册节点）。
 * <p>
 * 包含各外观命令共用的能力：
 * <ul>
 *   <li>异步执行框架 {@link #runAsync}：统一错误脱敏与异常提示</li>
 *   <li>外观属性构造/清除：在现有属性基础上合并/删除 textures，避免无关字段丢失</li>
 *   <li>通用校验（路径穿越/大小/尺寸）与国际化错误译码 {@link #translateError(String)}</li>
 *   <li>玩家映射的小工具</li>
 * </ul>
 */
public abstract class CommandSupport {

    // ==================== 异步 ====================

    protected static final class AsyncSkinResult {
        /**
         * A null value means there is nothing to apply; finishApply then only sends
         * appliedMessage, and applySilent does nothing.
         */
        final SkinValue value;
        final Component appliedMessage;
        /**
         * Sent by finishApply in place of appliedMessage when SkinService.applySkin reports that
         * no player was updated.
         */
        final Component alreadyMessage;

        AsyncSkinResult(SkinValue value, Component appliedMessage, Component alreadyMessage) {
            this.value = value;
            this.appliedMessage = appliedMessage;
            this.alreadyMessage = alreadyMessage;
        }
    }

    /**
     * Carries an already translated component; runAsync and getErrorMessage hand messageComp
     * straight to the player instead of running the text through translateError.
     */
    protected static final class SkinCommandException extends RuntimeException {
        final Component messageComp;
        SkinCommandException(Component messageComp) {
            // The string form becomes the exception message, so the logged failure has readable
            // text while messageComp keeps the component for the player.
            super(messageComp.getString());
            this.messageComp = messageComp;
        }
    }

    /** @see #runAsync(CommandContext, Supplier, Consumer, boolean) */
    protected static <T> CompletableFuture<Boolean> runAsync(CommandContext<CommandSourceStack> context,
                                                              Supplier<T> compute, Consumer<T> finish) {
        // Errors are reported to the player by default.
        return runAsync(context, compute, finish, false);
    }

    /**
     * 异步执行命令逻辑的统一框架。
     * <p>
     * compute 在异步线程执行 IO（读文件/签名/网络），finish 切回主线程应用结果。
     * 异常统一捕获：日志记录完整异常，sendFailure 给出脱敏后的国际化提示，避免暴露服务器内部信息。
     *
     * @param context      命令上下文，用于拿到 source 与服务器
     * @param compute      在异步线程上执行的工作，返回结果供 finish 消费
     * @param finish       切回主线程后应用结果并提示
     * @param silentErrors 为 true 时异常不向玩家发送提示，仅记录日志
     * @param <T>          compute 的结果类型
     * @return 成功完成返回 true，异常或失败返回 false 的 Future
     */
    protected static <T> CompletableFuture<Boolean> runAsync(CommandContext<CommandSourceStack> context,
                                                              Supplier<T> compute, Consumer<T> finish, boolean silentErrors) {
        // The server is both the executor for finish and the place failure messages are posted
        // back to.
        MinecraftServer server = context.getSource().getServer();
        // With no executor given, compute runs on the default async pool; finish runs only after
        // compute succeeded, on the server thread via the server as Executor; a failure in either
        // step skips to exceptionally, so the returned future completes normally with TRUE or
        // FALSE.
        return CompletableFuture.supplyAsync(compute)
                .thenAcceptAsync(finish, server)
                .thenApply(v -> Boolean.TRUE)
                .exceptionally(ex -> {
                    // Failures from an earlier stage arrive wrapped in CompletionException;
                    // unwrapping lets the SkinCommandException check and the message translation
                    // see the real cause.
                    Throwable cause = (ex instanceof CompletionException ce && ce.getCause() != null) ? ce.getCause() : ex;
                    StraySkins.LOGGER.error("异步执行外观命令失败", cause);
                    // The log line comes first, so a silent or console-originated failure still
                    // leaves the full stack trace in the log.
                    if (silentErrors || !canMessagePlayer(context)) return Boolean.FALSE;
                    Component msg = cause instanceof SkinCommandException sce ? sce.messageComp : getErrorMessage(cause);
                    // exceptionally may run on a pool thread, so the reply is posted to the server
                    // thread.
                    server.execute(() -> context.getSource().sendFailure(red(msg)));
                    return Boolean.FALSE;
                });
    }

    /** 判断命令还能否向玩家发送消息（控制台源无玩家时仅写日志即可）。 */
    protected static boolean canMessagePlayer(CommandContext<CommandSourceStack> context) {
        // getPlayer gives null for a non-player source, and any exception from the lookup also
        // counts as unable to message.
        try {
            ServerPlayer player = context.getSource().getPlayer();
            // A removed player, or one with no connection, for example after disconnecting while
            // the async work ran, cannot receive a reply.
            return player != null && !player.isRemoved() && player.connection != null;
        } catch (Exception ignored) {
            return false;
        }
    }

    protected static void sendAllSummary(CommandContext<CommandSourceStack> context, String messageKey, int total) {
        // The header and the keyed line are appended to one empty literal so they arrive as a
        // single message, with total as the argument of messageKey.
        context.getSource().sendSuccess(() -> Component.literal("").append(tl("strayskins.fakeplayer.all_header")).append(tl(messageKey, total)), false);
    }

    protected static void sendAllSummaryAfter(CommandContext<CommandSourceStack> context, Collection<CompletableFuture<Boolean>> futures, String messageKey) {
        // With no futures, no summary is sent at all.
        if (futures.isEmpty()) return;
        int total = futures.size();
        // Fires once every future has completed; futures from runAsync complete normally with
        // FALSE on failure, so this still runs when some of them failed.
        CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).thenRun(() -> {
            int success = 0;
            // getNow only reads an already completed value here; for example five futures with
            // three TRUE give success 3, which selects the partial message showing 3 of 5.
            for (CompletableFuture<Boolean> future : futures) if (Boolean.TRUE.equals(future.getNow(Boolean.FALSE))) success++;
            final int finalSuccess = success;
            // The allOf callback can run on whichever thread finished the last future, so the
            // reply is posted to the server thread.
            context.getSource().getServer().execute(() -> {
                if (finalSuccess == total) {
                    sendAllSummary(context, messageKey, total);
                } else {
                    context.getSource().sendSuccess(() -> Component.literal("").append(tl("strayskins.fakeplayer.all_header")).append(tl("strayskins.fakeplayer.all_partial", finalSuccess, total)), false);
                }
            });
        });
    }

    /** 将异步计算得到的 SkinValue 应用到玩家，并按结果回复对应消息。 */
    protected static void finishApply(CommandContext<CommandSourceStack> context, ServerPlayer player, AsyncSkinResult result) {
        // The player may have left while compute ran, in which case nothing is applied or sent.
        if (player == null || player.isRemoved()) return;
        if (result.value == null) {
            // With no value there is nothing to apply, yet appliedMessage is still sent as the
            // outcome.
            if (canMessagePlayer(context)) context.getSource().sendSuccess(() -> result.appliedMessage, false);
            return;
        }
        // applySkin returns the players it actually updated; an empty result selects
        // alreadyMessage below.
        Collection<ServerPlayer> updatedPlayers = SkinService.applySkin(Collections.singleton(player), result.value, true);
        if (canMessagePlayer(context)) {
            context.getSource().sendSuccess(() -> updatedPlayers.isEmpty() ? result.alreadyMessage : result.appliedMessage, false);
        }
    }

    /** 静默应用结果，不发送消息。 */
    protected static void applySilent(CommandContext<CommandSourceStack> context, ServerPlayer player, AsyncSkinResult result) {
        // Same departure and null-value guards as finishApply, but the applySkin result is ignored
        // and nothing is sent.
        if (player == null || player.isRemoved()) return;
        if (result.value == null) return;
        SkinService.applySkin(Collections.singleton(player), result.value, true);
    }

    // ==================== 属性构造 / 校验 ====================

    /** 校验皮肤文件存在性、大小与尺寸，失败抛 SkinCommandException（已 i18n）。 */
    protected static void validateSkinFile(Path skinFile, String fileName) {
        // Checks run in the order existence, byte size, pixel size, and the first failure throws,
        // so getDimensions is never called for an oversized file.
        if (skinFile == null || !Files.isRegularFile(skinFile)) throw new SkinCommandException(tl("strayskins.error.skin_not_found", fileName));
        if (!ImageUtils.isValidFileSize(skinFile)) throw new SkinCommandException(tl("strayskins.error.skin_too_large", fileName));
        int[] d = ImageUtils.getDimensions(skinFile);
        // When getDimensions returns null the size check is skipped and the file passes; the key
        // receives width, height and file name in that order.
        if (d != null && !ImageUtils.isValidSkinSize(d[0], d[1])) throw new SkinCommandException(tl("strayskins.error.skin_size", d[0], d[1], fileName));
    }

    /** 校验披风文件存在性、大小与尺寸，失败抛 SkinCommandException（已 i18n）。 */
    protected static void validateCapeFile(Path capeFile, String fileName) {
        // Same three-step order as validateSkinFile, with the cape size rule and cape message
        // keys.
        if (capeFile == null || !Files.isRegularFile(capeFile)) throw new SkinCommandException(tl("strayskins.error.cape_not_found", fileName));
        if (!ImageUtils.isValidFileSize(capeFile)) throw new SkinCommandException(tl("strayskins.error.cape_too_large", fileName));
        int[] d = ImageUtils.getDimensions(capeFile);
        if (d != null && !ImageUtils.isValidCapeSize(d[0], d[1])) throw new SkinCommandException(tl("strayskins.error.cape_size", d[0], d[1], fileName));
    }

    /**
     * 在 base Property 基础上合并/叠加皮肤或披风的 textures 生成新属性。
     *
     * @param base           作为合并基座的现有属性，可为 null
     * @param skinFile       皮肤文件，为 null 时保留原 SKIN
     * @param capeFile       披风文件，为 null 时保留原 CAPE
     * @param variant        皮肤类型（CLASSIC/SLIM），可为 null
     * @param preserveExisting 为 false 时不合并已有 textures（仅用新文件）；为 true 时叠加
     * @return 构建好的属性，无任何有效 textures 时返回 null（或返回原 base）
     */
    protected static Property buildAppearanceProperty(Property base, Path skinFile, Path capeFile, SkinVariant variant, boolean preserveExisting) {
        JsonObject json;
        // The decoded JSON is reused only when merging onto an existing base; a base that cannot
        // be decoded falls back to an empty object, so the result then holds only the new
        // textures.
        if (preserveExisting && base != null) {
            json = JsonUtils.skinPropertyToJson(base);
            if (json == null) json = new JsonObject();
        } else {
            json = new JsonObject();
        }
        // Makes sure a textures object exists before SKIN and CAPE are added; entries already
        // present, such as a cape when only a skin is given, stay in place.
        if (!json.has("textures")) json.add("textures", new JsonObject());
        JsonObject textures = json.getAsJsonObject("textures");
        boolean hasTexture = false;
        // buildTextureEntry is also called for a null file; a null entry leaves any existing SKIN
        // untouched and does not count as a texture.
        JsonObject skinEntry = LocalSkinSigner.buildTextureEntry(skinFile, true, variant);
        if (skinEntry != null) { textures.add("SKIN", skinEntry); hasTexture = true; }
        JsonObject capeEntry = LocalSkinSigner.buildTextureEntry(capeFile, false, null);
        if (capeEntry != null) { textures.add("CAPE", capeEntry); hasTexture = true; }
        // If nothing new was added, merging returns base unchanged (null when base was null), and
        // a non-merging build returns null.
        if (!hasTexture) return preserveExisting ? base : null;
        // v is derived from the given skin and cape files, so a different pair of files gives a
        // different payload.
        json.addProperty("v", LocalSkinSigner.contentHash(skinFile, capeFile));
        // The property value is the base64 of the UTF-8 JSON text, the form that
        // JsonUtils.skinPropertyToJson decodes from.
        String encoded = Base64.getEncoder().encodeToString(JsonUtils.GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
        // The payload has changed, so a signature of base would no longer match it: the new
        // property is always unsigned.
        return new Property("textures", encoded, null);
    }

    /**
     * 在 base Property 基础上删除指定的 SKIN/CAPE 生成新属性（外观清除的属性级辅助）。
     *
     * @param base       基座属性
     * @param clearSkin  是否清除 SKIN
     * @param clearCape  是否清除披风 CAPE
     * @return 清除后的属性，未发生变化时返回 null
     */
    protected static Property buildClearedProperty(Property base, boolean clearSkin, boolean clearCape) {
        // Returns null, meaning no change, when there is no base, it cannot be decoded, it has no
        // textures object, or none of the requested entries exist; for example clearing only the
        // skin from a cape-only base returns null.
        if (base == null) return null;
        JsonObject json = JsonUtils.skinPropertyToJson(base);
        if (json == null || !json.has("textures")) return null;
        JsonObject textures = json.getAsJsonObject("textures");
        boolean changed = false;
        if (clearSkin && textures.has("SKIN")) { textures.remove("SKIN"); changed = true; }
        if (clearCape && textures.has("CAPE")) { textures.remove("CAPE"); changed = true; }
        if (!changed) return null;
        // Everything except the removed entries, including other textures keys and top-level
        // fields, is re-encoded unchanged, and as in buildAppearanceProperty the result carries no
        // signature.
        String encoded = Base64.getEncoder().encodeToString(JsonUtils.GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
        return new Property("textures", encoded, null);
    }

    /** 判断玩家是否为假人。 */
    public static boolean isFakePlayer(ServerPlayer player) {
        return PlayerMapping.isFakePlayer(player);
    }

    // ==================== 欢迎外观 ====================

    /**
     * 玩家进服时自动加载本地外观的编排逻辑。
     * <p>
     * 顺序：优先尝试与玩家同名的本地皮肤/披风 → 失败则从 strayskins 皮肤库随机加载 → 再失败则回退 Mojang 正版皮肤。
     * 前两步在当前线程同步完成，仅 Mojang 回退为异步；每一步的结果都会以系统消息告知玩家。
     *
     * @param player 刚加入的玩家
     * @return 异步结果，true 表示至少某一步成功应用了外观
     */
    public static CompletableFuture<Boolean> autoLoadAppearance(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        Path serverDir = server.getServerDirectory();

        // The profile name forms the same-name file paths, the log lines and the Mojang lookup
        // name.
        String playerName = player.getGameProfile().name();

        player.sendSystemMessage(Component.translatable("strayskins.welcome.header"));


        // Step 1: try same-name file
        Path sameSkin = serverDir.resolve("strayskins").resolve("skin").resolve(playerName + ".png");
        // Both candidate paths are the player name plus .png under the skin and cape folders.
        Path sameCape = serverDir.resolve("strayskins").resolve("cape").resolve(playerName + ".png");

        // Step one runs when either file exists, because tryApplyLocal drops a missing skin and,
        // when a skin is present, an invalid or missing cape.
        if (Files.isRegularFile(sameSkin) || Files.isRegularFile(sameCape)) {
            if (tryApplyLocal(player, sameSkin, sameCape)) {
                StraySkins.LOGGER.info("玩家 {} 已加载同名本地外观", playerName);
                player.sendSystemMessage(Component.translatable("strayskins.welcome.step_same_ok"));
                // Success returns an already completed future, so steps two and three are skipped.
                return CompletableFuture.completedFuture(true);
            }
            StraySkins.LOGGER.warn("玩家 {} 同名本地外观应用失败，降级到随机", playerName);
            player.sendSystemMessage(Component.translatable("strayskins.welcome.step_same_fail"));
        } else {
            StraySkins.LOGGER.info("玩家 {} 没有同名本地外观，跳过第一步", playerName);
        }

        // Step 2: try random
        if (tryApplyRandom(player, serverDir)) {
            StraySkins.LOGGER.info("玩家 {} 已随机加载本地外观", playerName);
            player.sendSystemMessage(Component.translatable("strayskins.welcome.step_random_ok"));
            return CompletableFuture.completedFuture(true);
        }
        StraySkins.LOGGER.warn("玩家 {} 随机加载失败，降级到 Mojang", playerName);
        player.sendSystemMessage(Component.translatable("strayskins.welcome.step_random_fail"));

        // Step 3: fallback to Mojang
        StraySkins.LOGGER.info("玩家 {} 改为从 Mojang 加载正版外观", playerName);
        player.sendSystemMessage(Component.translatable("strayskins.welcome.step_mojang_start"));
        return MojangCommandExecutors.loadMojangAsync(server, Collections.singletonList(player), playerName)
                .thenApply(result -> {
                    // Counts as applied only for a non-error result whose success value is
                    // non-empty.
                    boolean applied = !result.isError() && result.getSuccessValue() != null
                            && !result.getSuccessValue().isEmpty();
                    // The callback may run off the server thread, so the chat message is posted
                    // there while the boolean is returned at once.
                    server.execute(() -> {
                        if (applied) {
                            StraySkins.LOGGER.info("玩家 {} 已从 Mojang 加载正版外观", playerName);
                            player.sendSystemMessage(Component.translatable("strayskins.welcome.step_mojang_ok"));
                        } else {
                            StraySkins.LOGGER.warn("玩家 {} 从 Mojang 加载失败", playerName);
                            player.sendSystemMessage(Component.translatable("strayskins.welcome.step_mojang_fail"));
                        }
                    });
                    return applied;
                });
    }


    /**
     * 尝试加载本地外观文件。
     *
     * @param player   目标玩家
     * @param skinFile 皮肤文件，可能为 null
     * @param capeFile 披风文件，可能为 null
     * @return 是否成功应用
     */
    protected static boolean tryApplyLocal(ServerPlayer player, Path skinFile, Path capeFile) {
        try {
            // 校验皮肤文件，失败则整体放弃
            // A missing skin is skipped, so a cape alone can still be applied.
            if (skinFile != null && !Files.isRegularFile(skinFile)) skinFile = null;
            if (skinFile != null) {
                validateSkinFile(skinFile, skinFile.getFileName().toString());
            }
            // 校验披风文件，失败时仅忽略披风
            if (capeFile != null) {
                // An invalid cape is dropped silently, and the skin alone is still applied. With
                // no skin, it fails the whole same-name step.
                try { validateCapeFile(capeFile, capeFile.getFileName().toString()); }
                catch (Exception e) { if (skinFile == null) throw e; capeFile = null; }
            }

            // The player's current textures property is the merge base, so entries not replaced,
            // such as an existing cape when only a skin file is given, are kept.
            Property current = PlayerUtils.getPlayerSkin(player.getGameProfile());
            Property prop = buildAppearanceProperty(current, skinFile, capeFile, null, true);
            // Null here means neither file produced a texture entry.
            if (prop == null) {
                return false;
            }
            // The recorded argument is the skin's file name when a skin is used, otherwise the
            // cape's.
            String skinName = skinFile != null ? skinFile.getFileName().toString()
                    : capeFile != null ? capeFile.getFileName().toString() : "none";
            SkinService.applySkin(Collections.singleton(player), new SkinValue("local", skinName, null, prop), true);
            return true;
        } catch (Exception e) {
            StraySkins.LOGGER.warn("应用本地外观失败: {}", e.getMessage());
            return false;
        }
    }

    /**
     * 尝试从皮肤库随机加载外观。
     *
     * @param player    目标玩家
     * @param serverDir 服务器根目录
     * @return 是否成功应用
     */
    protected static boolean tryApplyRandom(ServerPlayer player, Path serverDir) {
        try {
            Path skinDir = serverDir.resolve("strayskins").resolve("skin");
            Path capeDir = serverDir.resolve("strayskins").resolve("cape");
            // Only names are listed; buildRandomSkinCape resolves them against the directories
            // again.
            List<String> skins = listPngFiles(skinDir);
            List<String> capes = listPngFiles(capeDir);

            // With both libraries empty there is nothing to draw from.
            if (skins.isEmpty() && capes.isEmpty()) {
                return false;
            }

            // The stored SkinValue, when storage exists, decides the provider and argument kept on
            // the new value; with no storage it is simply null.
            SkinValue currentSkin = SkinStorage.getInstance() != null
                    ? SkinStorage.getInstance().getSkin(player.getGameProfile().name()) : null;
            Property current = PlayerUtils.getPlayerSkin(player.getGameProfile());
            // Reuse buildRandomSkinCape logic but without sending messages
            RandomSkinResult result = buildRandomSkinCape(skins, capes, skinDir, capeDir, current, currentSkin,
                    player.getName().getString(), false);
            // failed is set whenever no valid skin was drawn, so a valid random cape alone is not
            // applied.
            if (result.failed || result.value == null) {
                return false;
            }
            SkinService.applySkin(Collections.singleton(player), result.value, true);
            return true;
        } catch (Exception e) {
            StraySkins.LOGGER.warn("随机应用本地外观失败: {}", e.getMessage());
            return false;
        }
    }

    /**
     * 列出目录下的所有 PNG 文件名。
     *
     * @param dir 目标目录
     * @return 文件名列表，目录不存在时返回空列表
     */
    protected static List<String> listPngFiles(Path dir) {
        List<String> result = new ArrayList<>();
        // A null or non-directory path gives an empty list rather than an error.
        if (dir == null || !Files.isDirectory(dir)) return result;
        try (Stream<Path> stream = Files.list(dir)) {
            // Names are matched case-insensitively, so Steve.PNG is included; only the file name
            // is kept, in directory listing order.
            stream.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".png"))
                    .map(p -> p.getFileName().toString())
                    .forEach(result::add);
        } catch (Exception e) {
            // On a listing error, names gathered before it are still returned.
            StraySkins.LOGGER.warn("读取目录失败: {}", dir, e);
        }
        return result;
    }

    // ==================== 文件名 ====================

    /**
     * 清洗文件名（去除引号、空白并做穿越校验）。
     *
     * @param fileName 用户输入的文件名
     * @return 校验通过的文件名
     * @throws SkinCommandException 文件名非法时抛出
     */
    protected static String cleanFileName(String fileName) {
        // Edge whitespace goes first so that outer quotes can be detected.
        fileName = fileName.trim();
        // 去除多余的引号，如 "file.png" 或 'file.png'
        while ((fileName.startsWith("\"") && fileName.endsWith("\"")) ||
               (fileName.startsWith("'") && fileName.endsWith("'"))) {
            // Each pass strips one matching pair and trims again; for example ' "steve.png" '
            // becomes steve.png, and "'a.png'" takes two passes.
            fileName = fileName.substring(1, fileName.length() - 1).trim();
        }
        // 路径穿越/控制字符校验，防止构造路径跳出皮肤目录
        if (fileName.isEmpty() || fileName.contains("/") || fileName.contains("\\")
                || fileName.contains("..") || fileName.startsWith(".")
                || Character.isISOControl(fileName.charAt(0))) {
            // Rejects an empty result, any slash or backslash, any '..', a leading dot, or a
            // control character in the first position; for example ../x.png and sub/x.png both
            // throw, with the cleaned name in the message.
            throw new SkinCommandException(tl("strayskins.error.invalid_file_name", fileName));
        }
        return fileName;
    }

    // ==================== 玩家映射 ====================

    /** 读取 名字->UUID 映射，供多个命令复用。 */
    public static Map<String, UUID> loadPlayerMapping(Path playerFile) throws IOException {
        return PlayerMapping.loadPlayerMapping(playerFile);
    }

    /** 将真实玩家名与 UUID 写入映射表。 */
    public static void updatePlayerMapping(Path serverDir, String name, UUID uuid) {
        PlayerMapping.updatePlayerMapping(serverDir, name, uuid);
    }

    /** 维护假人的 名字->UUID 映射。 */
    public static void updateFakePlayerMapping(Path serverDir, String name, UUID uuid) {
        PlayerMapping.updateFakePlayerMapping(serverDir, name, uuid);
    }

    /**
     * 从扫描到的皮肤/披风文件名列表中随机挑选并构造外观。
     *
     * @param skinFiles              皮肤目录下的 PNG 文件名列表
     * @param capeFiles              披风目录下的 PNG 文件名列表
     * @param skinDir                皮肤目录
     * @param capeDir                披风目录
     * @param currentProfileProperty 玩家当前完整 Property，作为合并基座，可为 null
     * @param currentSkin            玩家当前 SkinValue（用于构建时决定 provider/argument，可为 null）
     * @param playerName             玩家名
     * @param preserveOtherVariant   为 true 时沿用当前 SkinValue 的皮肤类型
     * @return 随机构造得到的 SkinValue 及结果消息
     */
    protected static RandomSkinResult buildRandomSkinCape(List<String> skinFiles, List<String> capeFiles,
                                                         Path skinDir, Path capeDir,
                                                         Property currentProfileProperty,
                                                         SkinValue currentSkin,
                                                         String playerName,
                                                         boolean preserveOtherVariant) {
        // Skin and cape are drawn independently from a fresh Random, so any pairing can occur.
        Random random = new Random();
        MutableComponent msg = Component.literal("").append(tl("strayskins.header.random"));

        String selectedSkin = null, selectedCape = null;
        Path skinFile = null, capeFile = null;
        Component capeSuccessMsg = null;

        // 选择皮肤
        if (!skinFiles.isEmpty()) {
            // One skin name is drawn and a bad draw is not retried, so a single invalid file fails
            // the call even when other files are valid.
            selectedSkin = skinFiles.get(random.nextInt(skinFiles.size()));
            Path file = skinDir.resolve(selectedSkin);
            // The listed name is checked again on disk; each failure branch adds a message and
            // clears the selection.
            if (!Files.isRegularFile(file)) {
                msg.append(tl("strayskins.error.skin_not_found", selectedSkin))
                        .append(Component.literal("\n"));
                selectedSkin = null;
            } else if (!ImageUtils.isValidFileSize(file)) {
                msg.append(tl("strayskins.error.random_skin_too_large", selectedSkin));
                selectedSkin = null;
            } else {
                int[] dims = ImageUtils.getDimensions(file);
                // As in validateSkinFile, null dimensions are accepted.
                if (dims != null && !ImageUtils.isValidSkinSize(dims[0], dims[1])) {
                    msg.append(tl("strayskins.error.random_skin_size", selectedSkin, dims[0], dims[1]));
                    selectedSkin = null;
                } else {
                    skinFile = file;
                    msg.append(tl("strayskins.success.random_skin", selectedSkin))
                            .append(Component.literal("\n"));
                }
            }
        } else {
            // An empty skin list only adds a message here; the result still fails below because
            // skinFile stays null.
            msg.append(tl("strayskins.error.no_skin_files"));
        }

        // 选择披风
        if (!capeFiles.isEmpty()) {
            selectedCape = capeFiles.get(random.nextInt(capeFiles.size()));
            Path file = capeDir.resolve(selectedCape);
            if (!Files.isRegularFile(file)) {
                msg.append(tl("strayskins.error.cape_not_found", selectedCape))
                        .append(Component.literal("\n"));
                selectedCape = null;
            } else if (!ImageUtils.isValidFileSize(file)) {
                msg.append(tl("strayskins.error.random_cape_too_large", selectedCape));
                selectedCape = null;
            } else {
                int[] dims = ImageUtils.getDimensions(file);
                if (dims != null && !ImageUtils.isValidCapeSize(dims[0], dims[1])) {
                    msg.append(tl("strayskins.error.random_cape_size", selectedCape, dims[0], dims[1]));
                    selectedCape = null;
                } else {
                    capeFile = file;
                    // The cape line is held back so that it follows the skin line, and it is added
                    // only when a skin was accepted.
                    capeSuccessMsg = tl("strayskins.success.random_cape", selectedCape);
                }
            }
        }

        // A valid skin is required; without one the result fails even if a cape was accepted.
        if (skinFile == null) {
            return new RandomSkinResult(null, msg, true);
        }
        if (capeSuccessMsg != null) {
            msg.append(capeSuccessMsg);
        }

        // Merges onto the current property with no variant, so entries not replaced survive.
        Property prop = buildAppearanceProperty(currentProfileProperty, skinFile, capeFile, null, true);
        if (prop == null) {
            return new RandomSkinResult(null, msg, true);
        }

        // provider/argument 优先沿用当前记录，缺失时回退为本地文件名
        String argument = skinFile != null ? selectedSkin
                : capeFile != null ? selectedCape : "unknown";
        // The stored provider is kept unless it is "empty" or there is no stored value, in which
        // case local is used; the stored argument likewise beats the drawn name, so a stored a.png
        // with a newly drawn b.png still records a.png.
        String currentProvider = currentSkin != null && !"empty".equals(currentSkin.provider())
                ? currentSkin.provider() : "local";
        String currentArgument = currentSkin != null && currentSkin.argument() != null
                ? currentSkin.argument() : argument;
        // The variant is copied from the stored value only when preserveOtherVariant is true, and
        // is otherwise null.
        SkinVariant currentVariant = preserveOtherVariant ? (currentSkin != null ? currentSkin.variant() : null) : null;
        SkinValue skinValue = new SkinValue(currentProvider, currentArgument, currentVariant, prop);
        return new RandomSkinResult(skinValue, msg, false);
    }

    /**
     * Holds the built value, the message gathered step by step, and failed, which in every
     * construction here is true exactly when value is null.
     */
    protected static final class RandomSkinResult {
        final SkinValue value;
        final Component message;
        final boolean failed;

        RandomSkinResult(SkinValue value, Component message, boolean failed) {
            this.value = value;
            this.message = message;
            this.failed = failed;
        }
    }

    // ==================== i18n / 错误译码 ====================

    /** 创建国际化翻译组件的便捷方法 */
    protected static Component tl(String key, Object... args) {
        // Arguments go into the translatable component as given.
        return Component.translatable(key, args);
    }

    // 以 §c 红色前缀包装消息
    protected static Component red(Component c)  { return Component.literal("§c").append(c); }


    /**
     * 将服务层异常消息译码为国际化组件。
     * <p>
     * 处理顺序：已 i18n 键直接翻译 → 网络层常见英文错误 → 服务层自定义中文消息 → 未知错误。
     * 避免把堆栈或服务端细节直接暴露给玩家。
     *
     * @param msg 原始异常消息
     * @return 对玩家友好且已翻译的异常组件
     */
    protected static Component translateError(String msg) {
        // The first match wins, so order matters: translation keys, then English network text,
        // then known Chinese service messages.
        if (msg == null) return tl("strayskins.error.unknown");

        // A message that is itself a translation key is translated directly, with no arguments.
        if (msg.startsWith("strayskins.")) return tl(msg);

        // English error message fallbacks
        String lower = msg.toLowerCase();
        if (lower.contains("connection refused")) return tl("strayskins.error.conn_refused");
        if (lower.contains("timed out") || lower.contains("timeout")) return tl("strayskins.error.timeout");
        if (lower.contains("unknownhost") || lower.contains("unknown host")) return tl("strayskins.error.dns");
        if (lower.contains("ssl") || lower.contains("handshake")) return tl("strayskins.error.ssl");
        if (lower.contains("rate limit")) return tl("strayskins.error.rate_limit");
        // This check comes before the 429, 401 and 403 checks, so a message that also contains
        // 'not found' maps to not_found.
        if (lower.contains("404") || lower.contains("not found")) return tl("strayskins.error.not_found");
        if (lower.contains("429") || lower.contains("too many")) return tl("strayskins.error.too_many");
        if (lower.contains("401") || lower.contains("unauthorized")) return tl("strayskins.error.unauthorized");
        if (lower.contains("403") || lower.contains("forbidden")) return tl("strayskins.error.forbidden");

        // The name is cut out of the message: '未找到玩家档案: Steve' drops an optional colon and spaces
        // to give Steve, and '未找到名为 Steve 的玩家档案' drops the trailing phrase to give Steve.
        if (msg.startsWith("未找到玩家档案")
                || msg.startsWith("未找到名为")
                || msg.startsWith("未找到 UUID")) {
            String name = msg;
            if (name.startsWith("未找到玩家档案")) {
                name = name.substring("未找到玩家档案".length())
                        .replaceFirst("^[:：]?\\s*", "").trim();
            } else if (name.startsWith("未找到名为")) {
                name = name.substring("未找到名为".length())
                        .replaceFirst("\\s*的玩家档案\\s*$", "").trim();
            } else {
                name = name.substring("未找到 UUID 为".length())
                        .replaceFirst("\\s*的玩家档案\\s*$", "").trim();
            }
            return tl("strayskins.error.player_profile_not_found", name);
        }
        // The text inside the last parentheses becomes the argument: '服务器错误 (500)' keeps 500 once
        // everything up to the final opening parenthesis and from the next closing one is removed.
        if (msg.startsWith("服务器错误")) return tl("strayskins.error.server_error",
                msg.replaceFirst(".*\\(", "").replaceFirst("\\).*", "").trim());
        // From here on the checks use contains and match anywhere in the text, except the
        // request-failed check, which needs an exact match.
        if (msg.contains("无效的用户名")) return tl("strayskins.error.invalid_username");
        if (msg.startsWith("皮肤提供者尚未初始化")) return tl("strayskins.error.provider_uninit");
        if (msg.equals("请求失败")) return tl("strayskins.error.request_failed");
        if (msg.contains("请求参数错误")) return tl("strayskins.error.bad_request");
        if (msg.contains("请求方法不允许")) return tl("strayskins.error.method_not_allowed");
        if (msg.contains("未授权")) return tl("strayskins.error.unauthorized");
        if (msg.contains("访问被拒绝")) return tl("strayskins.error.forbidden");
        if (msg.contains("资源不存在")) return tl("strayskins.error.not_found");
        if (msg.contains("请求超时")) return tl("strayskins.error.timeout");
        if (msg.contains("请求过于频繁")) return tl("strayskins.error.too_many");

        // Unmatched text is logged on the server only; the player sees the generic unknown
        // message.
        StraySkins.LOGGER.warn("未匹配的异常消息，按未知错误显示: {}", msg);
        return tl("strayskins.error.unknown");
    }

    /** 从异常中提取错误消息并译码为国际化组件（无消息时回退为未知错误）。 */
    protected static Component getErrorMessage(Throwable error) {
        // A null error and a null message both fall back to the unknown message.
        if (error == null) return tl("strayskins.error.unknown");
        // A SkinCommandException already carries its translated component.
        if (error instanceof SkinCommandException sce) return sce.messageComp;
        // Any other exception is translated from its message text alone.
        String msg = error.getMessage();
        if (msg == null) return tl("strayskins.error.unknown");
        return translateError(msg);
    }


}
