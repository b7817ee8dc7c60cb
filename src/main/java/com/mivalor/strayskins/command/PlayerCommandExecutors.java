/*
 * Runs the player-facing appearance commands. Each executor takes the command source's own player,
 * picks PNG file names, and hands them to shared apply routines. A name can come from the player's
 * own name, a typed argument, a random pick, or a mapped or nearest player. The apply routines
 * read the player's current textures on the calling thread, then give runAsync a task and a
 * callback. The task checks the files, builds a textures property and wraps it with success and
 * already-applied messages; the callback is finishApply for normal runs or applySilent for
 * background ones. The clear commands skip the async path and call SkinService.applySkin directly,
 * while listing and help only build chat messages.
 */
package com.mivalor.strayskins.command;

import com.mivalor.strayskins.StraySkins;
import com.mivalor.strayskins.mojang.MojangWebClient;
import com.mivalor.strayskins.skin.SkinService;
import com.mivalor.strayskins.skin.SkinStorage;
import com.mivalor.strayskins.skin.SkinValue;
import com.mivalor.strayskins.skin.SkinVariant;
import com.mivalor.strayskins.util.FakePlayerUtils;
import com.mivalor.strayskins.util.ImageUtils;
import com.mivalor.strayskins.util.PlayerUtils;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Holds only static command callbacks. Extending CommandSupport gives unqualified access to
 * helpers such as tl, red, runAsync, validateSkinFile and buildAppearanceProperty.
 */
public final class PlayerCommandExecutors extends CommandSupport {
    /**
     * Private so the class is never instantiated; all entry points are static.
     */
    private PlayerCommandExecutors() {
    }

    /**
     * Loads the caller's own skin and cape, both named after the player, and applies whichever
     * exist. Returns 0 when neither file exists or something throws synchronously.
     */
    public static int executeDefault(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = ctx.getSource().getPlayer();
            String playerName = player.getName().getString();
            // For a player named Steve this is "Steve.png", and the same name is looked up in both
            // the skin and cape folders.
            String fileName = playerName + ".png";

            // Existence is checked under the fixed strayskins/skin and strayskins/cape folders.
            // The files actually read are resolved later against FakePlayerUtils.appearanceRoot
            // for this player.
            Path serverDirectory = ctx.getSource().getServer().getServerDirectory();
            Path skinFile = serverDirectory.resolve("strayskins").resolve("skin").resolve(fileName);
            Path capeFile = serverDirectory.resolve("strayskins").resolve("cape").resolve(fileName);

            boolean hasSkin = Files.exists(skinFile);
            boolean hasCape = Files.exists(capeFile);

            if (!hasSkin && !hasCape) {
                // The file name is passed twice because the translation key takes two arguments.
                ctx.getSource().sendFailure(tl("strayskins.error.own_skin_missing", fileName, fileName));
                return 0;
            }

            // The returned future is dropped, so a result of 1 means the apply was started, not
            // that it finished or succeeded.
            applySkinAndCape(ctx, player, fileName, hasSkin, hasCape);
            return 1;
        } catch (Exception e) {
            StraySkins.LOGGER.error("执行默认命令时出错: {}", e.getMessage(), e);
            ctx.getSource().sendFailure(red(getErrorMessage(e)));
            return 0;
        }
    }

    /**
     * Convenience overload with background false, so the loading message is sent and finishApply
     * receives the result.
     */
    public static CompletableFuture<Boolean> applySkinAndCape(
            CommandContext<CommandSourceStack> ctx, ServerPlayer player, String fileName, boolean hasSkin, boolean hasCape
    ) {
        return applySkinAndCape(ctx, player, fileName, hasSkin, hasCape, false);
    }

    /**
     * Resolves this player's appearance root from the server directory and forwards background as
     * the silent flag of the full overload.
     */
    public static CompletableFuture<Boolean> applySkinAndCape(
            CommandContext<CommandSourceStack> ctx, ServerPlayer player, String fileName, boolean hasSkin, boolean hasCape, boolean background
    ) {
        Path serverDirectory = ctx.getSource().getServer().getServerDirectory();
        Path appearanceRoot = FakePlayerUtils.appearanceRoot(serverDirectory, player);
        return applySkinAndCape(ctx, player, fileName, hasSkin, hasCape, background, appearanceRoot);
    }

    /**
     * Applies whichever of the skin and cape files is flagged; a cape alone is layered onto the
     * current textures. Setting silent skips the loading message, and the result goes to
     * applySilent instead of finishApply.
     */
    public static CompletableFuture<Boolean> applySkinAndCape(
            CommandContext<CommandSourceStack> ctx, ServerPlayer player, String fileName, boolean hasSkin, boolean hasCape, boolean silent, Path appearanceRoot
    ) {
        try {
            if (!silent) {
                ctx.getSource().sendSuccess(() -> tl("strayskins.loading.loading"), false);
            }

            // Read on the calling thread before the task is scheduled, so the task works from the
            // textures the player had at call time. A cape-only apply layers onto this value.
            Property oldTextures = PlayerUtils.getPlayerSkin(player.getGameProfile());

            // The first lambda builds the AsyncSkinResult. The second is the completion callback,
            // chosen by silent, and silent is also passed on to runAsync.
            return runAsync(ctx, () -> {
                // A null path means that part was not requested. The file names inside the skin
                // and cape folders are the same.
                Path skinFile = hasSkin ? appearanceRoot.resolve("skin").resolve(fileName) : null;
                Path capeFile = hasCape ? appearanceRoot.resolve("cape").resolve(fileName) : null;

                // Reached only when both hasSkin and hasCape are false, since each path is built
                // whenever its flag is set.
                if (skinFile == null && capeFile == null) {
                    throw new SkinCommandException(tl("strayskins.error.nothing_to_apply"));
                }

                // Any exception from skin validation leaves the task, so a bad skin aborts the
                // whole apply, cape included.
                if (skinFile != null) validateSkinFile(skinFile, fileName);

                // An invalid cape is skipped instead of failing the whole apply
                boolean actualCapeApplied = capeFile != null;
                // A bad cape only downgrades the result to skin-only, or throws when there is no
                // skin. A bad skin throws and aborts everything.
                if (capeFile != null) {
                    try {
                        validateCapeFile(capeFile, fileName);
                    } catch (Exception e) {
                        // With no skin there is nothing left to apply, so the cape's own error is
                        // rethrown unchanged.
                        if (skinFile == null) throw e;
                        StraySkins.LOGGER.warn("披风校验失败，跳过披风: {} ({})", fileName, e.getMessage());
                        // Clearing the path keeps the invalid cape out of buildAppearanceProperty
                        // below.
                        capeFile = null;
                        actualCapeApplied = false;
                    }
                }

                // Combines the snapshot with whichever files survived validation. A null result is
                // treated the same as having nothing to apply.
                Property combinedTextures = buildAppearanceProperty(oldTextures, skinFile, capeFile, null, true);

                if (combinedTextures == null) {
                    throw new SkinCommandException(tl("strayskins.error.nothing_to_apply"));
                }

                // The message is built inside the task so its lines can reflect whether the cape
                // was actually applied or dropped after a failed check.
                MutableComponent successMessage = Component.literal("")
                        .append(tl("strayskins.header.load"))
                        .append(tl("strayskins.applied.applied", player.getName().getString()));
                // A cape-only apply has no skin line.
                if (hasSkin) {
                    successMessage.append(tl("strayskins.applied.skin_line", fileName));
                }
                if (actualCapeApplied) {
                    successMessage.append(tl("strayskins.applied.cape_line", fileName));
                }

                // The already message goes to the callback alongside the success message,
                // presumably for when the new textures match the current ones.
                MutableComponent alreadyMessage = Component.literal("")
                        .append(tl("strayskins.header.load"))
                        .append(tl("strayskins.applied.already", player.getName().getString()));

                // Recorded with provider "local", the file name as argument and no variant. The
                // skin and cape share that single file name.
                return new CommandSupport.AsyncSkinResult(new SkinValue("local", fileName, null, combinedTextures), successMessage, alreadyMessage);
            }, silent ? result -> applySilent(ctx, player, result) : result -> finishApply(ctx, player, result), silent);
        } catch (Exception e) {
            StraySkins.LOGGER.error("加载外观时出错: {}", e.getMessage(), e);
            ctx.getSource().sendFailure(red(getErrorMessage(e)));
            return CompletableFuture.completedFuture(false);
        }
    }

    /**
     * Applies the caller's own-named skin file, for example Steve.png for Steve.
     */
    public static int executeSetSkin(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = ctx.getSource().getPlayer();
            String playerName = player.getName().getString();
            String fileName = playerName + ".png";
            return applySkinFromFile(ctx, player, fileName);
        } catch (Exception e) {
            StraySkins.LOGGER.error("执行设置皮肤命令时出错: {}", e.getMessage(), e);
            ctx.getSource().sendFailure(red(getErrorMessage(e)));
            return 0;
        }
    }

    public static int executeSetSkinWithFile(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = ctx.getSource().getPlayer();
            // The raw "file" argument goes through cleanFileName before it is used to resolve a
            // path under the skin folder.
            String fileName = cleanFileName(StringArgumentType.getString(ctx, "file"));
            return applySkinFromFile(ctx, player, fileName);
        } catch (Exception e) {
            StraySkins.LOGGER.error("执行设置皮肤命令时出错: {}", e.getMessage(), e);
            ctx.getSource().sendFailure(red(getErrorMessage(e)));
            return 0;
        }
    }

    /**
     * Maps the future to a command result: null, meaning scheduling failed synchronously, gives 0.
     * Any non-null future gives 1 even before the task runs.
     */
    public static int applySkinFromFile(CommandContext<CommandSourceStack> ctx, ServerPlayer player, String fileName) {
        return applySkinFromFile(ctx, player, fileName, false) != null ? 1 : 0;
    }

    /**
     * Applies only a skin file, keeping the rest of the current textures as the base. In
     * background mode no loading or failure messages are sent and applySilent handles the result.
     */
    public static CompletableFuture<Boolean> applySkinFromFile(
            CommandContext<CommandSourceStack> ctx, ServerPlayer player, String fileName, boolean background
    ) {
        try {
            if (!background) {
                ctx.getSource().sendSuccess(() -> tl("strayskins.loading.skin"), false);
            }

            Path serverDirectory = ctx.getSource().getServer().getServerDirectory();
            // Snapshot taken on the calling thread, as in applySkinAndCape.
            Property oldTextures = PlayerUtils.getPlayerSkin(player.getGameProfile());

            return runAsync(ctx, () -> {
                // Unlike applySkinAndCape, the appearance root is resolved inside the task here.
                Path appearanceRoot = FakePlayerUtils.appearanceRoot(serverDirectory, player);
                Path skinFile = appearanceRoot.resolve("skin").resolve(fileName);
                validateSkinFile(skinFile, fileName);

                // No cape path is given, so the current textures are the base for any cape. A null
                // result becomes the sign_skin error.
                Property newSkinTextures = buildAppearanceProperty(oldTextures, skinFile, null, null, true);
                if (newSkinTextures == null) {
                    throw new SkinCommandException(tl("strayskins.error.sign_skin"));
                }

                Component message = tl("strayskins.success.skin_applied", player.getName().getString(), fileName);
                Component already = tl("strayskins.success.skin_already", player.getName().getString());
                // The stored value records provider "local", this file name and no variant.
                return new CommandSupport.AsyncSkinResult(new SkinValue("local", fileName, null, newSkinTextures), message, already);
            }, background ? result -> applySilent(ctx, player, result) : result -> finishApply(ctx, player, result), background);
        } catch (Exception e) {
            StraySkins.LOGGER.error("执行设置皮肤命令时出错: {}", e.getMessage(), e);
            // Background calls only log the error, so a caller that passes background must check
            // the null return itself.
            if (!background) {
                ctx.getSource().sendFailure(red(getErrorMessage(e)));
            }
            return null;
        }
    }

    /**
     * Applies the caller's own-named cape file, for example Steve.png.
     */
    public static int executeSetCape(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = ctx.getSource().getPlayer();
            String playerName = player.getName().getString();
            String fileName = playerName + ".png";
            return applyCapeFromFile(ctx, player, fileName);
        } catch (Exception e) {
            StraySkins.LOGGER.error("执行设置披风命令时出错: {}", e.getMessage(), e);
            ctx.getSource().sendFailure(red(getErrorMessage(e)));
            return 0;
        }
    }

    /**
     * The typed "file" argument goes through cleanFileName before it is resolved under the cape
     * folder.
     */
    public static int executeSetCapeWithFile(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = ctx.getSource().getPlayer();
            String fileName = cleanFileName(StringArgumentType.getString(ctx, "file"));
            return applyCapeFromFile(ctx, player, fileName);
        } catch (Exception e) {
            StraySkins.LOGGER.error("执行设置披风命令时出错: {}", e.getMessage(), e);
            ctx.getSource().sendFailure(red(getErrorMessage(e)));
            return 0;
        }
    }

    /**
     * Same contract as the skin wrapper: 0 only when the four-argument overload returns null.
     */
    public static int applyCapeFromFile(CommandContext<CommandSourceStack> ctx, ServerPlayer player, String fileName) {
        return applyCapeFromFile(ctx, player, fileName, false) != null ? 1 : 0;
    }

    /**
     * Puts a cape over the player's current textures, falling back to a default skin when the
     * player has none. The stored skin source is kept so a later reapply uses the same skin
     * origin.
     */
    public static CompletableFuture<Boolean> applyCapeFromFile(
            CommandContext<CommandSourceStack> ctx, ServerPlayer player, String fileName, boolean background
    ) {
        try {
            if (!background) {
                ctx.getSource().sendSuccess(() -> tl("strayskins.loading.cape"), false);
            }

            Path serverDirectory = ctx.getSource().getServer().getServerDirectory();
            Property oldTextures = PlayerUtils.getPlayerSkin(player.getGameProfile());
            // Captured here so the default-skin lookup inside the task can use the profile.
            GameProfile profile = player.getGameProfile();

            return runAsync(ctx, () -> {
                Path appearanceRoot = FakePlayerUtils.appearanceRoot(serverDirectory, player);
                Path capeFile = appearanceRoot.resolve("cape").resolve(fileName);
                validateCapeFile(capeFile, fileName);

                // A cape needs a base skin to sit on. When the player has no textures, the default
                // skin for the profile is fetched inside the async task.
                Property baseTextures = oldTextures;
                if (baseTextures == null) {
                    StraySkins.LOGGER.info("玩家 {} 没有当前皮肤，尝试获取默认皮肤", player.getName().getString());
                    baseTextures = MojangWebClient.fetchDefaultSkin(profile);
                }

                // No skin path is given, so only the cape part changes on top of the base. A null
                // result becomes the sign_cape error.
                Property newCapeTextures = buildAppearanceProperty(baseTextures, null, capeFile, null, true);
                if (newCapeTextures == null) {
                    throw new SkinCommandException(tl("strayskins.error.sign_cape"));
                }

                // Keep the stored skin source so only the cape changes
                SkinValue currentSkin = SkinStorage.getInstance().getSkin(player.getGameProfile().name());
                // With no stored entry the values fall back to provider "local", this cape's file
                // name and no variant. Otherwise the stored provider, argument and variant carry
                // over unchanged.
                String currentProvider = currentSkin != null ? currentSkin.provider() : "local";
                String currentArgument = currentSkin != null ? currentSkin.argument() : fileName;
                SkinVariant currentVariant = currentSkin != null ? currentSkin.variant() : null;
                SkinValue updatedSkinValue = new SkinValue(currentProvider, currentArgument, currentVariant, newCapeTextures);

                Component message = tl("strayskins.success.cape_applied", player.getName().getString(), fileName);
                Component already = tl("strayskins.success.cape_already", player.getName().getString());
                return new CommandSupport.AsyncSkinResult(updatedSkinValue, message, already);
            }, background ? result -> applySilent(ctx, player, result) : result -> finishApply(ctx, player, result), background);
        } catch (Exception e) {
            StraySkins.LOGGER.error("执行设置披风命令时出错: {}", e.getMessage(), e);
            if (!background) {
                ctx.getSource().sendFailure(red(getErrorMessage(e)));
            }
            return null;
        }
    }

    /**
     * Picks one PNG from strayskins/skin and applies it as the caller's skin. An empty or missing
     * folder is reported as no_skin_files.
     */
    public static int executeRandomSkin(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = ctx.getSource().getPlayer();
            Path serverDirectory = ctx.getSource().getServer().getServerDirectory();
            Path skinDirectory = serverDirectory.resolve("strayskins").resolve("skin");
            List<String> skinFiles = listPngFiles(skinDirectory);

            if (skinFiles.isEmpty()) {
                ctx.getSource().sendFailure(tl("strayskins.error.no_skin_files"));
                return 0;
            }

            Random random = new Random();
            // nextInt(size) returns 0 to size-1, so three files give an index of 0, 1 or 2, each
            // with equal chance.
            String selectedSkin = skinFiles.get(random.nextInt(skinFiles.size()));
            // The picked name is relative to the fixed skin folder but is resolved again against
            // the appearance root inside applySkinFromFile.
            return applySkinFromFile(ctx, player, selectedSkin);
        } catch (Exception e) {
            StraySkins.LOGGER.error("执行随机皮肤命令时出错: {}", e.getMessage(), e);
            ctx.getSource().sendFailure(red(getErrorMessage(e)));
            return 0;
        }
    }

    /**
     * Same as the random skin command, but picks from strayskins/cape and applies it with
     * applyCapeFromFile.
     */
    public static int executeRandomCape(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = ctx.getSource().getPlayer();
            Path serverDirectory = ctx.getSource().getServer().getServerDirectory();
            Path capeDirectory = serverDirectory.resolve("strayskins").resolve("cape");
            List<String> capeFiles = listPngFiles(capeDirectory);

            if (capeFiles.isEmpty()) {
                ctx.getSource().sendFailure(tl("strayskins.error.no_cape_files"));
                return 0;
            }

            Random random = new Random();
            String selectedCape = capeFiles.get(random.nextInt(capeFiles.size()));
            return applyCapeFromFile(ctx, player, selectedCape);
        } catch (Exception e) {
            StraySkins.LOGGER.error("执行随机披风命令时出错: {}", e.getMessage(), e);
            ctx.getSource().sendFailure(red(getErrorMessage(e)));
            return 0;
        }
    }

    /**
     * Removes only the cape from the current textures and applies the result at once, without the
     * async path.
     */
    public static int executeClearCape(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = ctx.getSource().getPlayer();
            Property originalTextures = PlayerUtils.getPlayerSkin(player.getGameProfile());
            // A null result means there was nothing to strip. Either the player has no textures,
            // or the textures hold no cape.
            Property strippedTextures = buildClearedProperty(originalTextures, false, true);
            if (strippedTextures == null) {
                // No textures at all is reported as already default; textures without a cape are
                // reported as no cape to clear. Both still return 1.
                String messageKey = originalTextures == null ? "strayskins.success.already_default" : "strayskins.success.no_cape_to_clear";
                ctx.getSource().sendSuccess(() -> Component.literal("")
                        .append(tl("strayskins.header.clear"))
                        .append(tl(messageKey, player.getName().getString())), false);
                return 1;
            }

            SkinValue currentSkin = SkinStorage.getInstance().getSkin(player.getGameProfile().name());
            // "none" stands in as the argument when the player has no stored entry. The stored
            // variant is kept so the skin part keeps its model.
            String fileName = currentSkin != null ? currentSkin.argument() : "none";
            SkinVariant skinVariant = currentSkin != null ? currentSkin.variant() : null;
            // The provider is always recorded as "local" here, even when the stored entry came
            // from another provider.
            SkinValue updatedSkin = new SkinValue("local", fileName, skinVariant, strippedTextures);
            SkinService.applySkin(Collections.singleton(player), updatedSkin, true);

            ctx.getSource().sendSuccess(() -> Component.literal("")
                    .append(tl("strayskins.header.clear"))
                    .append(tl("strayskins.success.cape_cleared", player.getName().getString())), false);
            StraySkins.LOGGER.info("玩家 {} 清除了披风", player.getName().getString());
            return 1;
        } catch (Exception e) {
            StraySkins.LOGGER.error("执行清除披风命令时出错: {}", e.getMessage(), e);
            ctx.getSource().sendFailure(red(getErrorMessage(e)));
            return 0;
        }
    }

    /**
     * Strips the skin part from the current textures and applies the result. The stored argument
     * becomes "none" and any stored variant is dropped.
     */
    public static int executeClearSkin(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = ctx.getSource().getPlayer();
            Property originalTextures = PlayerUtils.getPlayerSkin(player.getGameProfile());
            Property strippedTextures = buildClearedProperty(originalTextures, true, false);
            // No textures, or nothing removable, counts as already default and is still a success.
            if (strippedTextures == null) {
                ctx.getSource().sendSuccess(() -> Component.literal("")
                        .append(tl("strayskins.header.clear"))
                        .append(tl("strayskins.success.already_default_skin", player.getName().getString())), false);
                return 1;
            }

            SkinValue updatedSkin = new SkinValue("local", "none", null, strippedTextures);
            Collection<ServerPlayer> updated = SkinService.applySkin(Collections.singleton(player), updatedSkin, true);
            // applySkin returns the players it actually updated. An empty collection is reported
            // as already default rather than as a failure.
            if (updated.isEmpty()) {
                ctx.getSource().sendSuccess(() -> Component.literal("")
                        .append(tl("strayskins.header.clear"))
                        .append(tl("strayskins.success.already_default_skin", player.getName().getString())), false);
                return 1;
            }

            ctx.getSource().sendSuccess(() -> Component.literal("")
                    .append(tl("strayskins.header.clear"))
                    .append(tl("strayskins.success.skin_cleared", player.getName().getString())), false);
            StraySkins.LOGGER.info("玩家 {} 清除了皮肤", player.getName().getString());
            return 1;
        } catch (Exception e) {
            StraySkins.LOGGER.error("执行清除皮肤命令时出错: {}", e.getMessage(), e);
            ctx.getSource().sendFailure(red(getErrorMessage(e)));
            return 0;
        }
    }

    /**
     * Replaces the whole appearance with SkinValue.EMPTY in one call. An empty update collection
     * means nothing changed and is reported as already default.
     */
    public static int executeClearAll(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = ctx.getSource().getPlayer();
            Collection<ServerPlayer> updated = SkinService.applySkin(Collections.singleton(player), SkinValue.EMPTY, true);

            if (updated.isEmpty()) {
                ctx.getSource().sendSuccess(() -> Component.literal("")
                        .append(tl("strayskins.header.clear"))
                        .append(tl("strayskins.success.already_default", player.getName().getString())), false);
                return 1;
            }

            ctx.getSource().sendSuccess(() -> Component.literal("")
                    .append(tl("strayskins.header.clear"))
                    .append(tl("strayskins.success.all_cleared", player.getName().getString())), false);
            StraySkins.LOGGER.info("玩家 {} 清除了所有外观", player.getName().getString());
            return 1;
        } catch (Exception e) {
            StraySkins.LOGGER.error("执行清除所有命令时出错: {}", e.getMessage(), e);
            ctx.getSource().sendFailure(red(getErrorMessage(e)));
            return 0;
        }
    }

    /**
     * Loads another player's stored files onto the caller. The name is looked up in player.txt
     * first.
     */
    public static int executePlayer(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = ctx.getSource().getPlayer();
            String targetPlayerName = StringArgumentType.getString(ctx, "playerName");
            return loadPlayerAppearance(ctx, player, targetPlayerName);
        } catch (Exception e) {
            StraySkins.LOGGER.error("执行玩家命令时出错: {}", e.getMessage(), e);
            ctx.getSource().sendFailure(red(getErrorMessage(e)));
            return 0;
        }
    }

    /**
     * Copies the appearance files of the closest other online player in the caller's level onto
     * the caller.
     */
    public static int executePlayerNearest(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer self = ctx.getSource().getPlayer();
            MinecraftServer server = ctx.getSource().getServer();

            // Closest other player in the same level
            ServerPlayer nearest = null;
            // Starts at the largest double so the first eligible player always becomes the
            // nearest.
            double nearestDistSq = Double.MAX_VALUE;
            for (ServerPlayer other : server.getPlayerList().getPlayers()) {
                if (other == self) continue;
                // Levels are compared by reference, so players in another dimension are never
                // candidates.
                if (other.level() != self.level()) continue;
                // Squared distance keeps the same order as real distance without a square root.
                // For offsets of 3 and 4 blocks it is 25 rather than 5.
                double d = self.distanceToSqr(other);
                // Strict less-than keeps the player seen first when two are equally close.
                if (d < nearestDistSq) {
                    nearestDistSq = d;
                    nearest = other;
                }
            }

            if (nearest == null) {
                ctx.getSource().sendFailure(tl("strayskins.error.no_nearby_player"));
                return 0;
            }

            // The file name comes from the nearest player's profile name, for example Alex gives
            // Alex.png.
            String name = nearest.getGameProfile().name();
            String fileName = name + ".png";
            Path serverDirectory = server.getServerDirectory();
            // Unlike the other lookups, this uses isRegularFile, so a directory that happens to be
            // named Alex.png does not count.
            boolean hasSkin = Files.isRegularFile(serverDirectory.resolve("strayskins").resolve("skin").resolve(fileName));
            boolean hasCape = Files.isRegularFile(serverDirectory.resolve("strayskins").resolve("cape").resolve(fileName));
            if (!hasSkin && !hasCape) {
                ctx.getSource().sendFailure(tl("strayskins.error.no_player_files", name, fileName));
                return 0;
            }

            StraySkins.LOGGER.info("玩家 {} 加载最近玩家 {} 的外观", self.getName().getString(), name);
            // Applied to the caller, self, not to the nearest player. The future is dropped, as in
            // executeDefault.
            applySkinAndCape(ctx, self, fileName, hasSkin, hasCape);
            return 1;
        } catch (Exception e) {
            StraySkins.LOGGER.error("加载最近玩家外观时出错: {}", e.getMessage(), e);
            ctx.getSource().sendFailure(red(getErrorMessage(e)));
            return 0;
        }
    }

    /**
     * Throws IOException from reading the mapping, which executePlayer catches and reports.
     */
    private static int loadPlayerAppearance(CommandContext<CommandSourceStack> ctx, ServerPlayer player, String targetPlayerName) throws IOException {
        Path serverDirectory = ctx.getSource().getServer().getServerDirectory();
        Path playerFile = serverDirectory.resolve("strayskins").resolve("player.txt");
        // The mapping file is read again on every call, so edits to player.txt take effect without
        // a restart.
        Map<String, UUID> playerMap = loadPlayerMapping(playerFile);

        // The lookup is an exact-key match on the typed name. The UUID is only used to decide
        // whether the name is known and plays no part in the file lookup.
        UUID targetUUID = playerMap.get(targetPlayerName);
        if (targetUUID == null) {
            ctx.getSource().sendFailure(tl("strayskins.error.player_not_found", targetPlayerName));
            return 0;
        }

        // The file name is built from the typed name as given, so it must match the stored file's
        // spelling.
        String fileName = targetPlayerName + ".png";
        Path skinFile = serverDirectory.resolve("strayskins").resolve("skin").resolve(fileName);
        Path capeFile = serverDirectory.resolve("strayskins").resolve("cape").resolve(fileName);

        boolean hasSkin = Files.exists(skinFile);
        boolean hasCape = Files.exists(capeFile);

        if (!hasSkin && !hasCape) {
            ctx.getSource().sendFailure(tl("strayskins.error.no_player_files", targetPlayerName, fileName));
            return 0;
        }

        applySkinAndCape(ctx, player, fileName, hasSkin, hasCape);

        return 1;
    }

    /**
     * Lists every PNG in the skin and cape folders with its size, colored by how usable that size
     * is, and any animation frame count.
     */
    public static int executeListSkins(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = ctx.getSource().getPlayer();
            Path serverDirectory = ctx.getSource().getServer().getServerDirectory();
            Path skinDirectory = serverDirectory.resolve("strayskins").resolve("skin");
            Path capeDirectory = serverDirectory.resolve("strayskins").resolve("cape");

            List<String> skinFiles = new ArrayList<>();
            List<String> capeFiles = new ArrayList<>();

            // A missing folder leaves its list empty, so the section shows the no-files line
            // instead of failing.
            if (Files.exists(skinDirectory)) {
                // try-with-resources closes the directory stream opened by Files.list even if a
                // filter throws.
                try (Stream<Path> files = Files.list(skinDirectory)) {
                    files.filter(Files::isRegularFile)
                            .filter(path -> path.getFileName().toString().toLowerCase().endsWith(".png"))
                            .map(path -> path.getFileName().toString())
                            .forEach(skinFiles::add);
                }
            }

            if (Files.exists(capeDirectory)) {
                try (Stream<Path> files = Files.list(capeDirectory)) {
                    files.filter(Files::isRegularFile)
                            .filter(path -> path.getFileName().toString().toLowerCase().endsWith(".png"))
                            .map(path -> path.getFileName().toString())
                            .forEach(capeFiles::add);
                }
            }

            MutableComponent message = Component.literal("")
                    .append(tl("strayskins.header.list"));
            message.append(tl("strayskins.list.player", player.getName().getString()));

            message.append(tl("strayskins.list.skin_header", skinFiles.size()));
            if (skinFiles.isEmpty()) {
                message.append(tl("strayskins.list.no_skins"));
            } else {
                for (String file : skinFiles) {
                    Path filePath = skinDirectory.resolve(file);
                    int[] dimensions = ImageUtils.getDimensions(filePath);
                    // An unreadable image has no dimensions and is marked INVALID. appendSizeEntry
                    // then shows it as size unknown rather than red.
                    ImageUtils.SizeStatus status = dimensions != null
                            ? ImageUtils.classifySkinSize(dimensions[0], dimensions[1])
                            : ImageUtils.SizeStatus.INVALID;
                    appendSizeEntry(message, filePath, file, dimensions, status);
                }
            }

            message.append(tl("strayskins.list.cape_header", capeFiles.size()));
            if (capeFiles.isEmpty()) {
                message.append(tl("strayskins.list.no_capes"));
            } else {
                for (String file : capeFiles) {
                    Path filePath = capeDirectory.resolve(file);
                    int[] dimensions = ImageUtils.getDimensions(filePath);
                    ImageUtils.SizeStatus status = dimensions != null
                            ? ImageUtils.classifyCapeSize(dimensions[0], dimensions[1])
                            : ImageUtils.SizeStatus.INVALID;
                    appendSizeEntry(message, filePath, file, dimensions, status);
                }
            }

            // All entries go out as one message, sent only after both folders have been scanned.
            ctx.getSource().sendSuccess(() -> message, false);
            return 1;
        } catch (Exception e) {
            StraySkins.LOGGER.error("列出文件时出错: {}", e.getMessage(), e);
            ctx.getSource().sendFailure(red(getErrorMessage(e)));
            return 0;
        }
    }

    /**
     * Appends one gray line: the file name, an aqua frame count when the file is animated, and the
     * size in parentheses.
     */
    private static void appendSizeEntry(MutableComponent message, Path filePath, String file, int[] dimensions, ImageUtils.SizeStatus status) {
        MutableComponent line = Component.literal("  ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal("- ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(file).withStyle(ChatFormatting.GRAY));
        int frames = ImageUtils.getApngFrameCount(filePath);
        // The frame count is only shown when getApngFrameCount is positive. Zero or a negative
        // value adds nothing.
        if (frames > 0) {
            line.append(Component.literal(" ").withStyle(ChatFormatting.GRAY))
                    .append(((MutableComponent) tl("strayskins.list.animated", frames)).withStyle(ChatFormatting.AQUA));
        }
        line.append(Component.literal(" (").withStyle(ChatFormatting.GRAY));
        if (dimensions == null) {
            line.append(tl("strayskins.list.size_unknown"));
        } else {
            // STANDARD is green, USABLE is yellow and INVALID is red. The switch covers all three
            // statuses without a default branch.
            ChatFormatting color = switch (status) {
                case STANDARD -> ChatFormatting.GREEN;
                case USABLE -> ChatFormatting.YELLOW;
                case INVALID -> ChatFormatting.RED;
            };
            line.append(((MutableComponent) tl("strayskins.list.size", dimensions[0], dimensions[1])).withStyle(color));
        }
        // The trailing newline makes each file a separate chat line inside the single combined
        // message.
        line.append(Component.literal(")\n").withStyle(ChatFormatting.GRAY));
        message.append(line);
    }

    /**
     * Sends the help header and text and always returns 1. There is no try block, since nothing
     * here touches the player or the files.
     */
    public static int executeHelp(CommandContext<CommandSourceStack> ctx) {
        ctx.getSource().sendSuccess(() -> Component.literal("")
                .append(tl("strayskins.header.help"))
                .append(tl("strayskins.help.content")), false);
        return 1;
    }
}
