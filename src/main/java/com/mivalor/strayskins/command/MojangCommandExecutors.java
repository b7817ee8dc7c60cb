/*
 * Brigadier executors for three commands: pick a random skin and cape from server folders, flip a
 * player's body model between wide and slim, and copy a skin from a Mojang account by name. Each
 * executor reads the player from the command source and sends quick checks and progress messages
 * on the calling thread, then hands file or network work to a background task. The random and
 * body-toggle results go through runAsync and finishApply. The Mojang paths go through
 * setMojangSkinAsync, which downloads into the player's folder, builds a texture property
 * off-thread, and applies it on the server thread. Executors return 1 once work is scheduled and 0
 * on an immediate failure.
 */
package com.mivalor.strayskins.command;

import com.mivalor.strayskins.StraySkins;
import com.mivalor.strayskins.mojang.MojangWebClient;
import com.mivalor.strayskins.skin.MojangContext;
import com.mivalor.strayskins.skin.SkinService;
import com.mivalor.strayskins.skin.SkinStorage;
import com.mivalor.strayskins.skin.SkinValue;
import com.mivalor.strayskins.skin.SkinVariant;
import com.mivalor.strayskins.util.PlayerUtils;
import com.mivalor.strayskins.util.Result;
import com.mojang.authlib.properties.Property;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * 随机外观、切换身体模型与 Mojang 皮肤相关命令的执行器实现。
 *
 * <p>每个执行器读取 source 与玩家、取出参数、跑业务并返回 1/0；
 * Mojang 皮肤的获取走异步流（{@code setMojangSkinAsync} / {@code loadMojangAsync}）。
 */
public final class MojangCommandExecutors extends CommandSupport {

    /**
     * Executors are static only; no instances are created.
     */
    private MojangCommandExecutors() {}

    /**
     * 从 skin/ 和 cape/ 文件夹中随机选择皮肤和披风。
     */
    public static int executeRandomAny(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().getPlayer();
            // Folders are resolved under strayskins in the server directory: skin and cape hold
            // the pool, and player/<name> holds per-player files.
            Path serverDir = context.getSource().getServer().getServerDirectory();
            Path skinDir = serverDir.resolve("strayskins").resolve("skin");
            Path capeDir = serverDir.resolve("strayskins").resolve("cape");

            List<String> skinFiles = new ArrayList<>();
            List<String> capeFiles = new ArrayList<>();

            // A missing folder only leaves its list empty; the command fails only when both lists
            // are empty.
            if (Files.exists(skinDir)) {
                try (Stream<Path> files = Files.list(skinDir)) {
                    // The extension test ignores case, so .PNG also matches. Only bare file names
                    // are kept, and skinDir and capeDir are passed along with them.
                    files.filter(Files::isRegularFile)
                            .filter(p -> p.getFileName().toString().toLowerCase().endsWith(".png"))
                            .map(p -> p.getFileName().toString())
                            .forEach(skinFiles::add);
                }
            }

            if (Files.exists(capeDir)) {
                try (Stream<Path> files = Files.list(capeDir)) {
                    files.filter(Files::isRegularFile)
                            .filter(p -> p.getFileName().toString().toLowerCase().endsWith(".png"))
                            .map(p -> p.getFileName().toString())
                            .forEach(capeFiles::add);
                }
            }

            boolean hasSkin = !skinFiles.isEmpty();
            boolean hasCape = !capeFiles.isEmpty();

            if (!hasSkin && !hasCape) {
                context.getSource().sendFailure(tl("strayskins.error.no_skin_cape"));
                return 0;
            }

            // The progress message is sent before scheduling. The false flag keeps it from being
            // broadcast beyond the source.
            context.getSource().sendSuccess(() -> tl("strayskins.loading.random"), false);

            // 主线程：在 runAsync 的 processor 之前快照 getSkin + getPlayerSkin
            SkinValue currentSkin = SkinStorage.getInstance().getSkin(player.getGameProfile().name());
            var currentProfileProperty = PlayerUtils.getPlayerSkin(player.getGameProfile());

            runAsync(context,
                    () -> {
                        // A failed result is thrown as SkinCommandException carrying its message,
                        // which ends the task without applying anything.
                        RandomSkinResult result = buildRandomSkinCape(skinFiles, capeFiles, skinDir, capeDir, currentProfileProperty, currentSkin, player.getName().getString(), false);
                        if (result.failed) throw new SkinCommandException(result.message);
                        Component applied = result.message;
                        // Both an applied and an already-set message are passed on, so finishApply
                        // can report either case.
                        Component already = Component.literal("").append(tl("strayskins.header.random"))
                                .append(tl("strayskins.applied.already", player.getName().getString()));
                        return new AsyncSkinResult(result.value, applied, already);
                    },
                    r -> finishApply(context, player, r));
            // 1 only means the task was scheduled; the outcome is reported later from the
            // callback.
            return 1;
        } catch (Exception e) {
            StraySkins.LOGGER.error("执行随机外观命令时出错: {}", e.getMessage(), e);
            context.getSource().sendFailure(red(getErrorMessage(e)));
            return 0;
        }
    }

    // ==================== toggle body 命令 ====================

    /**
     * 在 wide / slim 之间切换身体模型。
     *
     * <p>只按新模型重建本地外观属性，披风（cape.png）保留；需要玩家目录下存在 skin.png。
     */
    public static int executeToggleBody(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().getPlayer();
            // The stored skin is looked up by profile name; without one there is nothing to
            // rebuild.
            SkinValue currentSkin = SkinStorage.getInstance().getSkin(player.getGameProfile().name());

            if (currentSkin == null) {
                context.getSource().sendFailure(tl("strayskins.error.no_body_skin"));
                return 0;
            }

            var currentProperty = PlayerUtils.getPlayerSkin(player.getGameProfile());
            var skinUrl = currentProperty != null ? PlayerUtils.getSkinUrl(currentProperty) : null;
            // The variant comes from the skin URL of the current texture property. With no
            // property or no URL, currentVariant is null.
            SkinVariant currentVariant = skinUrl != null ? skinUrl.second() : null;

            SkinVariant newVariant;
            Component modelName;
            // Only SLIM flips to CLASSIC. CLASSIC and null both become SLIM, so a player with no
            // readable variant ends up slim.
            if (currentVariant == SkinVariant.SLIM) {
                newVariant = SkinVariant.CLASSIC;
                modelName = tl("strayskins.model.wide");
            } else {
                newVariant = SkinVariant.SLIM;
                modelName = tl("strayskins.model.slim");
            }

            final Path serverDir = context.getSource().getServer().getServerDirectory();
            // Captured on the calling thread for the background task; null falls back to skin.png
            // below.
            final String fileName = currentSkin.argument();

            context.getSource().sendSuccess(() -> tl("strayskins.loading.body"), false);

            // 后台线程只读本地 skin.png / cape.png，按新模型重建外观属性，不联网
            runAsync(context,
                    () -> {
                        Path playerDir = serverDir.resolve("strayskins").resolve("player").resolve(player.getGameProfile().name());
                        Path skinFile = playerDir.resolve("skin.png");
                        Path capeFile = playerDir.resolve("cape.png");
                        if (!Files.isRegularFile(skinFile)) {
                            throw new SkinCommandException(tl("strayskins.error.no_body_skin"));
                        }
                        // A null property is reported the same way as a missing skin.png.
                        Property finalProperty = buildAppearanceProperty(null, skinFile, capeFile, newVariant, false);
                        if (finalProperty == null) {
                            throw new SkinCommandException(tl("strayskins.error.no_body_skin"));
                        }
                        // The provider is kept from the stored skin, so only the argument
                        // fallback, the variant and the property change.
                        SkinValue newSkinValue = new SkinValue(
                                currentSkin.provider(),
                                fileName != null ? fileName : "skin.png",
                                newVariant,
                                finalProperty
                        );
                        Component applied = Component.literal("").append(tl("strayskins.header.body"))
                                .append(tl("strayskins.success.body_switched", modelName));
                        Component already = Component.literal("").append(tl("strayskins.header.body"))
                                .append(tl("strayskins.success.body_already", modelName));
                        return new AsyncSkinResult(newSkinValue, applied, already);
                    },
                    r -> finishApply(context, player, r));
            return 1;
        } catch (Exception e) {
            StraySkins.LOGGER.error("切换模型时出错: {}", e.getMessage(), e);
            context.getSource().sendFailure(red(getErrorMessage(e)));
            return 0;
        }
    }

    // ==================== mojang 命令 ====================

    /**
     * 以执行者自己的玩家名从 Mojang 获取并应用皮肤。
     */
    public static int executeMojang(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().getPlayer();
            String targetPlayerName = player.getName().getString();
            // The source name is the executor's own name, so the skin is copied from the account
            // with that same name.
            return runMojang(context, player, targetPlayerName, false);
        } catch (Exception e) {
            StraySkins.LOGGER.error("执行 Mojang 命令时出错: {}", e.getMessage(), e);
            context.getSource().sendFailure(red(getErrorMessage(e)));
            return 0;
        }
    }

    /** 由参数 playerName 指定的玩家名从 Mojang 获取皮肤并应用到执行者。 */
    public static int executeMojangWithPlayer(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().getPlayer();
            // The skin named by the playerName argument is applied to the executor, not to that
            // player.
            String targetPlayerName = StringArgumentType.getString(context, "playerName");
            return runMojang(context, player, targetPlayerName, false);
        } catch (Exception e) {
            StraySkins.LOGGER.error("执行 Mojang 命令时出错: {}", e.getMessage(), e);
            context.getSource().sendFailure(red(getErrorMessage(e)));
            return 0;
        }
    }

    /**
     * 按玩家名从 Mojang 获取皮肤并应用到指定目标。
     * 复用与 {@link #executeMojangWithPlayer} 完全一致的 Mojang 获取路径。
     */
    public static int applyMojangByName(CommandContext<CommandSourceStack> context, ServerPlayer target, String targetPlayerName) {
        // Same path as the executors, but with an explicit target player and no try/catch of its
        // own.
        return runMojang(context, target, targetPlayerName, false);
    }

    /**
     * 执行 Mojang 命令的核心逻辑（executeMojang 和 executeMojangWithPlayer 共用）。
     *
     * @param targetPlayerName Mojang 玩家名（被复制皮肤的对象）
     * @param isAdminCall      true 时不向 source 发送任何进度/结果消息
     */
    private static int runMojang(CommandContext<CommandSourceStack> context, ServerPlayer player, String targetPlayerName, boolean isAdminCall) {
        // The context supplies the account name that setMojangSkinAsync downloads and stores as
        // the SkinValue argument.
        MojangContext skinContext = new MojangContext("mojang", targetPlayerName);
        MinecraftServer server = context.getSource().getServer();
        if (!isAdminCall) {
            context.getSource().sendSuccess(() -> tl("strayskins.loading.mojang", targetPlayerName), false);
        }

        // This returns before the download finishes. The callback can run on a worker thread, so
        // each message to the source is posted through server.execute.
        setMojangSkinAsync(server, Collections.singletonList(player), skinContext, server.getServerDirectory())
                .thenAccept(result -> {
                    // Failures arrive here as an error Result, because setMojangSkinAsync turns
                    // exceptions into one.
                    if (result.isError()) {
                        if (!isAdminCall) {
                            server.execute(() -> {
                                Component errorComp = result.getErrorValue();
                                context.getSource().sendFailure(tl("strayskins.error.mojang_fail", targetPlayerName, errorComp));
                            });
                        }
                        return;
                    }
                    Collection<ServerPlayer> updatedPlayers = result.getSuccessValue();
                    if (!isAdminCall) {
                        server.execute(() -> {
                            // The collection returned by applySkin picks the wording: empty
                            // selects mojang_applied, non-empty selects mojang_loaded.
                            if (updatedPlayers.isEmpty()) {
                                context.getSource().sendSuccess(
                                        () -> Component.literal("").append(tl("strayskins.header.mojang"))
                                                .append(tl("strayskins.success.mojang_applied", targetPlayerName, player.getName().getString())),
                                        false
                                );
                            } else {
                                context.getSource().sendSuccess(
                                        () -> Component.literal("").append(tl("strayskins.header.mojang"))
                                                .append(tl("strayskins.success.mojang_loaded", targetPlayerName, player.getName().getString())),
                                        false
                                );
                            }
                        });
                    }
                    // On success this is logged whether or not isAdminCall suppressed the
                    // messages.
                    StraySkins.LOGGER.info("玩家 {} 从 Mojang 加载 {} 的皮肤", player.getName().getString(), targetPlayerName);
                });
        return 1;
    }

    /**
     * 从 Mojang 获取指定玩家的皮肤并应用到目标玩家，不绑定任何 source，直接返回结果。
     * 失败返回 {@code Result.error}。
     *
     * @param server 服务器（用于 execute 主线程切换）
     * @param targets 应用目标
     * @param targetPlayerName Mojang 玩家（被复制 skin 的对象）
     */
    public static CompletableFuture<Result<Collection<ServerPlayer>, Component>>
    loadMojangAsync(MinecraftServer server, Collection<ServerPlayer> targets, String targetPlayerName) {
        // Same pipeline as the commands but with no command source, so callers handle the returned
        // Result themselves.
        MojangContext skinContext = new MojangContext("mojang", targetPlayerName);
        return setMojangSkinAsync(server, targets, skinContext, server.getServerDirectory());
    }

    private static CompletableFuture<Result<Collection<ServerPlayer>, Component>>
    setMojangSkinAsync(MinecraftServer server, Collection<ServerPlayer> targets, MojangContext context, Path serverDir) {
        // Without an executor argument, supplyAsync runs the download and property building on the
        // common ForkJoinPool.
        return CompletableFuture.supplyAsync(() -> {
            if (targets == null || targets.isEmpty()) {
                throw new SkinCommandException(tl("strayskins.error.no_player_skin"));
            }
            // Files go into the first target's player folder, and the resulting value is then
            // applied to every target.
            ServerPlayer owner = targets.iterator().next();
            String ownerName = owner.getGameProfile().name();
            Path playerFolder = serverDir.resolve("strayskins").resolve("player").resolve(ownerName);

            // A null variant from the download is reported as a request failure.
            SkinVariant variant = MojangWebClient.downloadSkin(context.argument(), playerFolder);
            if (variant == null) {
                throw new SkinCommandException(tl("strayskins.error.request_failed"));
            }
            Property localProperty = buildAppearanceProperty(null, playerFolder.resolve("skin.png"), playerFolder.resolve("cape.png"), variant, false);
            if (localProperty == null) {
                throw new SkinCommandException(tl("strayskins.error.request_failed"));
            }
            return new SkinValue(context.name(), context.argument(), variant, localProperty);
        }).thenApplyAsync(skinValue -> {
            // Passing the server as executor makes applySkin run on the server thread; the true
            // flag is passed through unchanged.
            Collection<ServerPlayer> acceptedPlayers = SkinService.applySkin(targets, skinValue, true);
            return Result.<Collection<ServerPlayer>, Component>success(acceptedPlayers);
        }, server).exceptionally(e -> {
            // Exceptions thrown inside supplyAsync arrive wrapped in CompletionException, so the
            // cause is unwrapped first to recognise SkinCommandException.
            Throwable cause = (e instanceof CompletionException ce && ce.getCause() != null)
                    ? ce.getCause() : e;
            StraySkins.LOGGER.error("加载 Mojang 皮肤失败: {}", cause.getMessage(), cause);
            // A SkinCommandException keeps its prepared message; any other error is turned into
            // text by getErrorMessage.
            return Result.error(cause instanceof SkinCommandException sce
                    ? sce.messageComp : getErrorMessage(cause));
        });
    }
}
