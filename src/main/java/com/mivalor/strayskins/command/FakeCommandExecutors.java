/*
 * Implements the Brigadier command handlers that change the appearance of fake players, either one
 * fake picked by name or every fake at once. Single-fake handlers look the fake up and check
 * arguments and local files. They then hand off to MojangCommandExecutors or
 * PlayerCommandExecutors, or run the work through runAsync and finish it with finishApply. Batch
 * handlers repeat those steps per fake in silent form, collect one CompletableFuture<Boolean> per
 * fake and give the list to sendAllSummaryAfter for one summary message. Clear handlers call
 * SkinService.applySkin directly, and every public handler catches any exception, logs it and
 * reports it to the command source with result 0.
 */
package com.mivalor.strayskins.command;

import com.mivalor.strayskins.StraySkins;
import com.mivalor.strayskins.skin.SkinService;
import com.mivalor.strayskins.skin.SkinStorage;
import com.mivalor.strayskins.skin.SkinValue;
import com.mivalor.strayskins.skin.SkinVariant;
import com.mivalor.strayskins.util.FakePlayerUtils;
import com.mivalor.strayskins.util.PlayerUtils;
import com.mojang.authlib.properties.Property;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import it.unimi.dsi.fastutil.Pair;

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

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Holds only static executors; it extends CommandSupport because every helper called here without
 * a qualifier (tl, red, runAsync, listPngFiles, finishApply, applySilent, sendAllSummaryAfter and
 * the others) must come from that supertype, as no static imports are used.
 */
public final class FakeCommandExecutors extends CommandSupport {

    /**
     * Private so no instance can be made; callers use the static methods only.
     */
    private FakeCommandExecutors() {}

    // ===== Fake player mojang executor =====

    public static int executeFakeMojang(CommandContext<CommandSourceStack> context) {
        // Applies the appearance of a named account to one fake through
        // MojangCommandExecutors.applyMojangByName; the fake is resolved before the optional name
        // is read, so a missing fake fails first.
        try {
            String fakeName = StringArgumentType.getString(context, "fakeName");

            // Null means no fake player with this name was found; every single-fake handler
            // repeats this lookup and stops with fake_not_found and result 0 before touching any
            // file or profile.
            ServerPlayer fake = FakePlayerUtils.findFakePlayer(
                    context.getSource().getServer(), fakeName);
            if (fake == null) {
                context.getSource().sendFailure(
                        tl("strayskins.error.fake_not_found", fakeName));
                return 0;
            }

            // 解析可选参数 <playerName>，默认使用假人自身名字
            String targetName = optionalStringArg(context, "playerName");
            // Example: running it for fake Bot1 without playerName gives targetName Bot1, so Bot1
            // takes the appearance of the account named Bot1; with playerName Alex it takes Alex's
            // instead.
            if (targetName == null) {
                targetName = fakeName;
            }

            // The delegate's int is returned unchanged, so the success or failure code of this
            // command is whatever applyMojangByName decides.
            return MojangCommandExecutors.applyMojangByName(context, fake, targetName);

        } catch (Exception e) {
            // Catch-all shared by all handlers: argument errors, lookup errors and delegate
            // failures end here, the full stack trace goes to the log, the caller sees only the
            // formatted message in red, and the command returns 0.
            StraySkins.LOGGER.error("执行假人 Mojang 外观命令时出错: {}", e.getMessage(), e);
            context.getSource().sendFailure(red(getErrorMessage(e)));
            return 0;
        }
    }

    /** 安全获取可选的字符串参数 */
    private static String optionalStringArg(CommandContext<CommandSourceStack> context, String name) {
        // Brigadier's getString throws IllegalArgumentException when the context holds no argument
        // of that name, as happens on a command branch that omits it; that case becomes null,
        // while any other exception still propagates.
        try {
            return StringArgumentType.getString(context, name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ===== Fake player skin executor =====

    public static int executeFakeSkin(CommandContext<CommandSourceStack> context) {
        // Applies one named skin file to one fake; the file argument is required here, unlike
        // playerName in the Mojang handler.
        try {
            String fakeName = StringArgumentType.getString(context, "fakeName");

            ServerPlayer fake = FakePlayerUtils.findFakePlayer(
                    context.getSource().getServer(), fakeName);
            if (fake == null) {
                context.getSource().sendFailure(
                        tl("strayskins.error.fake_not_found", fakeName));
                return 0;
            }

            // The raw file argument goes through cleanFileName before use, and applySkinFromFile's
            // int result becomes the command result.
            String fileName = cleanFileName(StringArgumentType.getString(context, "file"));
            return PlayerCommandExecutors.applySkinFromFile(context, fake, fileName);

        } catch (Exception e) {
            StraySkins.LOGGER.error("执行假人皮肤命令时出错: {}", e.getMessage(), e);
            context.getSource().sendFailure(red(getErrorMessage(e)));
            return 0;
        }
    }

    // ===== Fake player cape executor =====

    public static int executeFakeCape(CommandContext<CommandSourceStack> context) {
        // Cape counterpart of executeFakeSkin with the same lookup, file cleaning and pass-through
        // result.
        try {
            String fakeName = StringArgumentType.getString(context, "fakeName");

            ServerPlayer fake = FakePlayerUtils.findFakePlayer(
                    context.getSource().getServer(), fakeName);
            if (fake == null) {
                context.getSource().sendFailure(
                        tl("strayskins.error.fake_not_found", fakeName));
                return 0;
            }

            // Same cleaning as the skin handler; applyCapeFromFile decides success and the return
            // code.
            String fileName = cleanFileName(StringArgumentType.getString(context, "file"));
            return PlayerCommandExecutors.applyCapeFromFile(context, fake, fileName);

        } catch (Exception e) {
            StraySkins.LOGGER.error("执行假人披风命令时出错: {}", e.getMessage(), e);
            context.getSource().sendFailure(red(getErrorMessage(e)));
            return 0;
        }
    }

    // ===== Fake player random skin executor =====

    public static int executeFakeAnySkin(CommandContext<CommandSourceStack> context) {
        // Gives one fake a skin picked at random from the shared fake skin folder.
        try {
            String fakeName = StringArgumentType.getString(context, "fakeName");

            ServerPlayer fake = FakePlayerUtils.findFakePlayer(
                    context.getSource().getServer(), fakeName);
            if (fake == null) {
                context.getSource().sendFailure(
                        tl("strayskins.error.fake_not_found", fakeName));
                return 0;
            }

            Path serverDir = context.getSource().getServer().getServerDirectory();
            // Random picks come from strayskins/fake/skin under the server directory, a folder
            // separate from strayskins/skin, which the playerSelf and playerName handlers use.
            Path skinDir = serverDir.resolve("strayskins").resolve("fake").resolve("skin");

            List<String> skinFiles = listPngFiles(skinDir);

            // Checked before picking because Random.nextInt(0) throws IllegalArgumentException; an
            // empty folder therefore ends with no_skin_files instead of reaching the catch block.
            if (skinFiles.isEmpty()) {
                context.getSource().sendFailure(
                        tl("strayskins.error.no_skin_files"));
                return 0;
            }

            Random random = new Random();
            // Example: with a.png, b.png and c.png, nextInt(3) returns 0, 1 or 2 with equal
            // chance, so each file is chosen one time in three; the picked name then follows the
            // same path as a file given by hand.
            String selectedFile = skinFiles.get(random.nextInt(skinFiles.size()));
            return PlayerCommandExecutors.applySkinFromFile(context, fake, selectedFile);

        } catch (Exception e) {
            StraySkins.LOGGER.error("执行假人随机皮肤命令时出错: {}", e.getMessage(), e);
            context.getSource().sendFailure(red(getErrorMessage(e)));
            return 0;
        }
    }

    // ===== Fake player random executor =====

    public static int executeFakeAny(CommandContext<CommandSourceStack> context) {
        // Gives one fake a random skin and cape together, built asynchronously and applied by
        // finishApply once the build completes.
        try {
            String fakeName = StringArgumentType.getString(context, "fakeName");

            ServerPlayer fake = FakePlayerUtils.findFakePlayer(
                    context.getSource().getServer(), fakeName);
            if (fake == null) {
                context.getSource().sendFailure(
                        tl("strayskins.error.fake_not_found", fakeName));
                return 0;
            }

            Path serverDir = context.getSource().getServer().getServerDirectory();
            Path skinDir = serverDir.resolve("strayskins").resolve("fake").resolve("skin");
            // Skin and cape folders are listed independently, so a random result can draw from
            // one, the other or both.
            Path capeDir = serverDir.resolve("strayskins").resolve("fake").resolve("cape");

            List<String> skinFiles = listPngFiles(skinDir);
            List<String> capeFiles = listPngFiles(capeDir);

            boolean hasSkin = !skinFiles.isEmpty();
            boolean hasCape = !capeFiles.isEmpty();

            // The command fails only when both folders are empty; with one of them empty the
            // random build still runs and receives that empty list alongside the other.
            if (!hasSkin && !hasCape) {
                context.getSource().sendFailure(
                        tl("strayskins.error.no_skin_cape"));
                return 0;
            }

            // 先采集需要主线程读取的数据
            SkinValue currentSkin = SkinStorage.getInstance().getSkin(
                    fake.getGameProfile().name());
            // Both snapshots are taken on the calling thread and read by the async lambda, so the
            // task never reads SkinStorage or the fake's profile itself, only these captured
            // values.
            Property currentProfileProperty = PlayerUtils.getPlayerSkin(fake.getGameProfile());

            // The loading notice is sent now because the outcome message only arrives later,
            // carried in the AsyncSkinResult to the finishApply callback.
            context.getSource().sendSuccess(() ->
                    tl("strayskins.loading.random"), false);

            // The first lambda builds the result off the command path; its AsyncSkinResult is then
            // handed to finishApply for this single fake.
            runAsync(context, () -> {
                        RandomSkinResult r = buildRandomSkinCape(
                                skinFiles, capeFiles, skinDir, capeDir, currentProfileProperty, currentSkin, fake.getName().getString(), true);
                        // A failed random build becomes a SkinCommandException carrying its
                        // message, so the lambda returns no result for it.
                        if (r.failed) {
                            throw new SkinCommandException(r.message);
                        }
                        // AsyncSkinResult pairs the chosen value with two messages, r.message and
                        // this applied.already text with the fake's name, leaving the choice
                        // between them to the completion callback.
                        Component already = tl("strayskins.applied.already", fake.getName().getString());
                        return new AsyncSkinResult(r.value, r.message, already);
                    },
                    result -> finishApply(context, fake, result));

            // Returns 1 as soon as the task is scheduled; whether the random build succeeds is
            // reported later through messages, not through this return value.
            return 1;

        } catch (Exception e) {
            StraySkins.LOGGER.error("执行假人随机命令时出错: {}", e.getMessage(), e);
            context.getSource().sendFailure(red(getErrorMessage(e)));
            return 0;
        }
    }

    // ===== Fake player random cape executor =====

    public static int executeFakeAnyCape(CommandContext<CommandSourceStack> context) {
        // Gives one fake a cape picked at random from strayskins/fake/cape, mirroring
        // executeFakeAnySkin.
        try {
            String fakeName = StringArgumentType.getString(context, "fakeName");

            ServerPlayer fake = FakePlayerUtils.findFakePlayer(
                    context.getSource().getServer(), fakeName);
            if (fake == null) {
                context.getSource().sendFailure(
                        tl("strayskins.error.fake_not_found", fakeName));
                return 0;
            }

            Path serverDir = context.getSource().getServer().getServerDirectory();
            Path capeDir = serverDir.resolve("strayskins").resolve("fake").resolve("cape");

            List<String> capeFiles = listPngFiles(capeDir);

            // Guards nextInt against a zero bound, as in the random skin handler, and reports
            // no_cape_files instead.
            if (capeFiles.isEmpty()) {
                context.getSource().sendFailure(
                        tl("strayskins.error.no_cape_files"));
                return 0;
            }

            Random random = new Random();
            // Example: two cape files give nextInt(2), index 0 or 1, each with an even chance; the
            // result of applyCapeFromFile is returned directly.
            String selectedFile = capeFiles.get(random.nextInt(capeFiles.size()));
            return PlayerCommandExecutors.applyCapeFromFile(context, fake, selectedFile);

        } catch (Exception e) {
            StraySkins.LOGGER.error("执行假人随机披风命令时出错: {}", e.getMessage(), e);
            context.getSource().sendFailure(red(getErrorMessage(e)));
            return 0;
        }
    }

    // ===== Fake player playerSelf executor =====

    public static int executeFakePlayerSelf(CommandContext<CommandSourceStack> context) {
        // Copies the command runner's own locally saved skin and cape onto one fake.
        try {
            String fakeName = StringArgumentType.getString(context, "fakeName");

            ServerPlayer fake = FakePlayerUtils.findFakePlayer(
                    context.getSource().getServer(), fakeName);
            if (fake == null) {
                context.getSource().sendFailure(
                        tl("strayskins.error.fake_not_found", fakeName));
                return 0;
            }

            // The executing player's name is the key for everything that follows: the player.txt
            // lookup and the file names under strayskins/skin and strayskins/cape.
            String targetPlayerName = context.getSource().getPlayer().getName().getString();
            Path serverDir = context.getSource().getServer().getServerDirectory();
            Path playerFile = serverDir.resolve("strayskins").resolve("player.txt");
            // player.txt is read into a name-to-UUID map on each run; the exact Map.get below
            // means the name must match a stored key as written, and a missing name stops with
            // player_not_found before any file check.
            Map<String, UUID> playerMap = loadPlayerMapping(playerFile);

            UUID targetUUID = playerMap.get(targetPlayerName);
            if (targetUUID == null) {
                context.getSource().sendFailure(
                        tl("strayskins.error.player_not_found", targetPlayerName));
                return 0;
            }

            // Example: player Steve gives Steve.png, looked up as strayskins/skin/Steve.png and
            // strayskins/cape/Steve.png.
            String fileName = targetPlayerName + ".png";
            Path skinFile = serverDir.resolve("strayskins").resolve("skin").resolve(fileName);
            Path capeFile = serverDir.resolve("strayskins").resolve("cape").resolve(fileName);

            // Skin and cape are each optional; the command fails only when neither file exists,
            // and both flags are passed on so the apply call knows which parts are present.
            boolean hasSkin = Files.exists(skinFile);
            boolean hasCape = Files.exists(capeFile);

            if (!hasSkin && !hasCape) {
                context.getSource().sendFailure(
                        tl("strayskins.error.no_player_files", targetPlayerName, fileName));
                return 0;
            }

            // Passing false selects the single-fake form; the returned future is not kept and 1 is
            // returned right after the call.
            PlayerCommandExecutors.applySkinAndCape(context, fake, fileName, hasSkin, hasCape, false,
                    serverDir.resolve("strayskins"));
            return 1;

        } catch (Exception e) {
            StraySkins.LOGGER.error("执行假人加载自己外观命令时出错: {}", e.getMessage(), e);
            context.getSource().sendFailure(red(getErrorMessage(e)));
            return 0;
        }
    }

    // ===== Fake player playerName executor =====

    public static int executeFakePlayerByName(CommandContext<CommandSourceStack> context) {
        // Same flow as executeFakePlayerSelf, except the source of the appearance is the
        // playerName argument, so it also works when the command is not run by that player.
        try {
            String fakeName = StringArgumentType.getString(context, "fakeName");

            ServerPlayer fake = FakePlayerUtils.findFakePlayer(
                    context.getSource().getServer(), fakeName);
            if (fake == null) {
                context.getSource().sendFailure(
                        tl("strayskins.error.fake_not_found", fakeName));
                return 0;
            }

            // This name must still appear in player.txt; having files under strayskins/skin or
            // strayskins/cape alone is not enough.
            String targetPlayerName = StringArgumentType.getString(context, "playerName");
            Path serverDir = context.getSource().getServer().getServerDirectory();
            Path playerFile = serverDir.resolve("strayskins").resolve("player.txt");
            Map<String, UUID> playerMap = loadPlayerMapping(playerFile);

            UUID targetUUID = playerMap.get(targetPlayerName);
            if (targetUUID == null) {
                context.getSource().sendFailure(
                        tl("strayskins.error.player_not_found", targetPlayerName));
                return 0;
            }

            String fileName = targetPlayerName + ".png";
            Path skinFile = serverDir.resolve("strayskins").resolve("skin").resolve(fileName);
            Path capeFile = serverDir.resolve("strayskins").resolve("cape").resolve(fileName);

            boolean hasSkin = Files.exists(skinFile);
            boolean hasCape = Files.exists(capeFile);

            if (!hasSkin && !hasCape) {
                context.getSource().sendFailure(
                        tl("strayskins.error.no_player_files", targetPlayerName, fileName));
                return 0;
            }

            PlayerCommandExecutors.applySkinAndCape(context, fake, fileName, hasSkin, hasCape, false,
                    serverDir.resolve("strayskins"));
            return 1;

        } catch (Exception e) {
            StraySkins.LOGGER.error("执行假人指定玩家命令时出错: {}", e.getMessage(), e);
            context.getSource().sendFailure(red(getErrorMessage(e)));
            return 0;
        }
    }

    // ===== Fake player clear executor =====

    public static int executeFakeClear(CommandContext<CommandSourceStack> context) {
        // Resets one fake's whole appearance by applying SkinValue.EMPTY.
        try {
            String fakeName = StringArgumentType.getString(context, "fakeName");

            ServerPlayer fake = FakePlayerUtils.findFakePlayer(
                    context.getSource().getServer(), fakeName);
            if (fake == null) {
                context.getSource().sendFailure(
                        tl("strayskins.error.fake_not_found", fakeName));
                return 0;
            }

            // The returned collection holds the players that were updated; for a single fake it is
            // either empty or that fake.
            Collection<ServerPlayer> updatedPlayers = SkinService.applySkin(
                    Collections.singleton(fake), SkinValue.EMPTY, true);

            // An empty result is treated as already default and still returns 1, and in that case
            // nothing is logged.
            if (updatedPlayers.isEmpty()) {
                context.getSource().sendSuccess(() ->
                        Component.literal("").append(tl("strayskins.header.clear"))
                                .append(tl("strayskins.success.already_default", fake.getName().getString())),
                        false);
                return 1;
            }

            context.getSource().sendSuccess(() ->
                    Component.literal("").append(tl("strayskins.header.clear"))
                            .append(tl("strayskins.success.all_cleared", fake.getName().getString())),
                    false);

            // Logged only when the fake was actually updated, naming the command source and the
            // fake argument.
            StraySkins.LOGGER.info("玩家 {} 清除了假人 {} 的所有外观",
                    context.getSource().getTextName(), fakeName);
            return 1;

        } catch (Exception e) {
            StraySkins.LOGGER.error("执行假人清除命令时出错: {}", e.getMessage(), e);
            context.getSource().sendFailure(red(getErrorMessage(e)));
            return 0;
        }
    }

    // ===== Fake player clearSkin executor =====

    public static int executeFakeClearSkin(CommandContext<CommandSourceStack> context) {
        // Removes only the skin part of one fake's appearance and keeps the rest of its current
        // profile property.
        try {
            String fakeName = StringArgumentType.getString(context, "fakeName");

            ServerPlayer fake = FakePlayerUtils.findFakePlayer(
                    context.getSource().getServer(), fakeName);
            if (fake == null) {
                context.getSource().sendFailure(
                        tl("strayskins.error.fake_not_found", fakeName));
                return 0;
            }

            // The current property is read from the live game profile; buildClearedProperty with
            // flags true,false is the skin-only form, while the cape handlers pass false,true.
            Property currentProperty = PlayerUtils.getPlayerSkin(fake.getGameProfile());
            Property clearedProperty = buildClearedProperty(currentProperty, true, false);

            // Null from buildClearedProperty is read as nothing to clear, reported as already
            // default and still a success.
            if (clearedProperty == null) {
                context.getSource().sendSuccess(() ->
                        Component.literal("").append(tl("strayskins.header.clear"))
                                .append(tl("strayskins.success.already_default_skin", fake.getName().getString())),
                        false);
                return 1;
            }

            // The stripped property is wrapped with provider local, argument none and no variant,
            // then applied with the same true flag used by every other applySkin call here.
            SkinValue clearedValue = new SkinValue("local", "none", null, clearedProperty);
            SkinService.applySkin(Collections.singleton(fake), clearedValue, true);

            context.getSource().sendSuccess(() ->
                    tl("strayskins.fakeplayer.skin_cleared"), false);
            return 1;

        } catch (Exception e) {
            StraySkins.LOGGER.error("执行假人清除皮肤命令时出错: {}", e.getMessage(), e);
            context.getSource().sendFailure(red(getErrorMessage(e)));
            return 0;
        }
    }

    // ===== Fake player clearCape executor =====

    public static int executeFakeClearCape(CommandContext<CommandSourceStack> context) {
        // Cape counterpart of executeFakeClearSkin; only the flag order and messages differ.
        try {
            String fakeName = StringArgumentType.getString(context, "fakeName");

            ServerPlayer fake = FakePlayerUtils.findFakePlayer(
                    context.getSource().getServer(), fakeName);
            if (fake == null) {
                context.getSource().sendFailure(
                        tl("strayskins.error.fake_not_found", fakeName));
                return 0;
            }

            Property currentProperty = PlayerUtils.getPlayerSkin(fake.getGameProfile());
            Property clearedProperty = buildClearedProperty(currentProperty, false, true);

            // Null here means the fake had no cape to remove, reported with no_cape_to_clear and
            // result 1.
            if (clearedProperty == null) {
                context.getSource().sendSuccess(() ->
                        Component.literal("").append(tl("strayskins.header.clear"))
                                .append(tl("strayskins.success.no_cape_to_clear", fake.getName().getString())),
                        false);
                return 1;
            }

            SkinValue clearedValue = new SkinValue("local", "none", null, clearedProperty);
            SkinService.applySkin(Collections.singleton(fake), clearedValue, true);

            context.getSource().sendSuccess(() ->
                    tl("strayskins.fakeplayer.cape_cleared"), false);
            return 1;

        } catch (Exception e) {
            StraySkins.LOGGER.error("执行假人清除披风命令时出错: {}", e.getMessage(), e);
            context.getSource().sendFailure(red(getErrorMessage(e)));
            return 0;
        }
    }

    // ===== Fake player all mojang executor =====

    /** 所有假人加载 Mojang 外观 */
    public static int executeFakePlayerAllMojang(CommandContext<CommandSourceStack> context) {
        // Each batch handler starts from the full fake list and fails with fakeplayer_none when it
        // is empty, so an empty roster never reaches sendAllSummaryAfter.
        try {
            List<ServerPlayer> fakes = FakePlayerUtils.listAllFakePlayers(context.getSource().getServer());
            if (fakes.isEmpty()) {
                context.getSource().sendFailure(tl("strayskins.error.fakeplayer_none"));
                return 0;
            }
            // One optional name is shared by all fakes; when absent, each fake uses its own
            // profile name, so fakes Bot1 and Bot2 load the accounts Bot1 and Bot2.
            String targetName = optionalStringArg(context, "playerName");
            var server = context.getSource().getServer();
            List<CompletableFuture<Boolean>> futures = new ArrayList<>();
            for (ServerPlayer fake : fakes) {
                String name = targetName != null ? targetName : fake.getGameProfile().name();
                // Each fake gets its own load; the future maps to true only when the result is not
                // an error and its success value is non-null and non-empty, and false otherwise.
                futures.add(MojangCommandExecutors.loadMojangAsync(server, Collections.singletonList(fake), name)
                        .thenApply(r -> !r.isError() && r.getSuccessValue() != null
                                && !r.getSuccessValue().isEmpty()));
            }
            // Returns 1 right after scheduling; sendAllSummaryAfter receives the futures and the
            // summary key, so the summary follows the loads rather than this return.
            sendAllSummaryAfter(context, futures, "strayskins.fakeplayer.all_applied");
            return 1;
        } catch (Exception e) {
            StraySkins.LOGGER.error("批量加载假人 Mojang 外观时出错: {}", e.getMessage(), e);
            context.getSource().sendFailure(red(getErrorMessage(e)));
            return 0;
        }
    }

    // ===== Fake player all skin executor =====

    /** 所有假人加载皮肤 */
    public static int executeFakePlayerAllSkin(CommandContext<CommandSourceStack> context) {
        try {
            List<ServerPlayer> fakes = FakePlayerUtils.listAllFakePlayers(context.getSource().getServer());
            if (fakes.isEmpty()) {
                context.getSource().sendFailure(tl("strayskins.error.fakeplayer_none"));
                return 0;
            }
            String fileName = cleanFileName(StringArgumentType.getString(context, "file"));
            List<CompletableFuture<Boolean>> futures = new ArrayList<>();
            for (ServerPlayer fake : fakes) {
                // The overload with true is the batch form and returns a future; a null future is
                // left out of the list, so that fake takes no part in the summary.
                CompletableFuture<Boolean> f = PlayerCommandExecutors.applySkinFromFile(context, fake, fileName, true);
                if (f != null) {
                    futures.add(f);
                }
            }
            sendAllSummaryAfter(context, futures, "strayskins.fakeplayer.all_skin_applied");
            return 1;
        } catch (Exception e) {
            StraySkins.LOGGER.error("给所有假人设置皮肤命令时出错: {}", e.getMessage(), e);
            context.getSource().sendFailure(red(getErrorMessage(e)));
            return 0;
        }
    }

    // ===== Fake player all cape executor =====

    /** 所有假人加载披风 */
    public static int executeFakePlayerAllCape(CommandContext<CommandSourceStack> context) {
        try {
            List<ServerPlayer> fakes = FakePlayerUtils.listAllFakePlayers(context.getSource().getServer());
            if (fakes.isEmpty()) {
                context.getSource().sendFailure(tl("strayskins.error.fakeplayer_none"));
                return 0;
            }
            String fileName = cleanFileName(StringArgumentType.getString(context, "file"));
            List<CompletableFuture<Boolean>> futures = new ArrayList<>();
            for (ServerPlayer fake : fakes) {
                // Same batch form for capes, with null futures skipped the same way.
                CompletableFuture<Boolean> f = PlayerCommandExecutors.applyCapeFromFile(context, fake, fileName, true);
                if (f != null) {
                    futures.add(f);
                }
            }
            sendAllSummaryAfter(context, futures, "strayskins.fakeplayer.all_cape_applied");
            return 1;
        } catch (Exception e) {
            StraySkins.LOGGER.error("给所有假人设置披风命令时出错: {}", e.getMessage(), e);
            context.getSource().sendFailure(red(getErrorMessage(e)));
            return 0;
        }
    }

    // ===== Fake player all any executor =====

    /** 所有假人随机外观 */
    public static int executeFakePlayerAllAny(CommandContext<CommandSourceStack> context) {
        // Random skin and cape for every fake; the folders are listed once and the same lists are
        // shared by all per-fake tasks.
        try {
            List<ServerPlayer> fakes = FakePlayerUtils.listAllFakePlayers(context.getSource().getServer());
            if (fakes.isEmpty()) {
                context.getSource().sendFailure(tl("strayskins.error.fakeplayer_none"));
                return 0;
            }
            Path serverDir = context.getSource().getServer().getServerDirectory();
            Path skinDir = serverDir.resolve("strayskins").resolve("fake").resolve("skin");
            Path capeDir = serverDir.resolve("strayskins").resolve("fake").resolve("cape");
            List<String> skinFiles = listPngFiles(skinDir);
            List<String> capeFiles = listPngFiles(capeDir);
            boolean hasSkin = !skinFiles.isEmpty();
            boolean hasCape = !capeFiles.isEmpty();
            if (!hasSkin && !hasCape) {
                context.getSource().sendFailure(tl("strayskins.error.no_skin_cape"));
                return 0;
            }
            List<CompletableFuture<Boolean>> futures = new ArrayList<>();
            for (ServerPlayer fake : fakes) {
                // Snapshots are taken per fake on the calling thread, so each task compares
                // against that fake's own stored skin and profile property.
                SkinValue currentSkin = SkinStorage.getInstance().getSkin(
                        fake.getGameProfile().name());
                Property currentProfileProperty = PlayerUtils.getPlayerSkin(fake.getGameProfile());
                futures.add(runAsync(context, () -> {
                            RandomSkinResult r = buildRandomSkinCape(
                                    skinFiles, capeFiles, skinDir, capeDir, currentProfileProperty, currentSkin, fake.getName().getString(), true);
                            // Unlike the single-fake path, a failed pick is returned as a result
                            // with a null value and r.message as both messages instead of
                            // throwing.
                            if (r.failed) {
                                return new AsyncSkinResult(null, r.message, r.message);
                            }
                            Component already = tl("strayskins.applied.already", fake.getName().getString());
                            return new AsyncSkinResult(r.value, r.message, already);
                        },
                        r -> applySilent(context, fake, r), true));
            }
            sendAllSummaryAfter(context, futures, "strayskins.fakeplayer.all_applied");
            return 1;
        } catch (Exception e) {
            StraySkins.LOGGER.error("给所有假人随机外观命令时出错: {}", e.getMessage(), e);
            context.getSource().sendFailure(red(getErrorMessage(e)));
            return 0;
        }
    }

    // ===== Fake player all anySkin executor =====

    /** 所有假人随机皮肤 */
    public static int executeFakePlayerAllAnySkin(CommandContext<CommandSourceStack> context) {
        // Random skin for every fake from strayskins/fake/skin, using the batch form of
        // applySkinFromFile.
        try {
            List<ServerPlayer> fakes = FakePlayerUtils.listAllFakePlayers(context.getSource().getServer());
            if (fakes.isEmpty()) {
                context.getSource().sendFailure(tl("strayskins.error.fakeplayer_none"));
                return 0;
            }
            Path serverDir = context.getSource().getServer().getServerDirectory();
            Path skinDir = serverDir.resolve("strayskins").resolve("fake").resolve("skin");
            List<String> skinFiles = listPngFiles(skinDir);
            if (skinFiles.isEmpty()) {
                context.getSource().sendFailure(tl("strayskins.error.no_skin_files"));
                return 0;
            }
            List<CompletableFuture<Boolean>> futures = new ArrayList<>();
            for (ServerPlayer fake : fakes) {
                // A new Random is made per fake and each pick is independent, so several fakes can
                // get the same file; with 2 files and 3 fakes at least two fakes share one.
                Random random = new Random();
                CompletableFuture<Boolean> f = PlayerCommandExecutors.applySkinFromFile(context, fake,
                        skinFiles.get(random.nextInt(skinFiles.size())), true);
                if (f != null) {
                    futures.add(f);
                }
            }
            sendAllSummaryAfter(context, futures, "strayskins.fakeplayer.all_skin_applied");
            return 1;
        } catch (Exception e) {
            StraySkins.LOGGER.error("给所有假人随机皮肤命令时出错: {}", e.getMessage(), e);
            context.getSource().sendFailure(red(getErrorMessage(e)));
            return 0;
        }
    }

    // ===== Fake player all anyCape executor =====

    /** 所有假人随机披风 */
    public static int executeFakePlayerAllAnyCape(CommandContext<CommandSourceStack> context) {
        // Random cape for every fake, the cape version of executeFakePlayerAllAnySkin with the
        // same zero-size guard and null-future skip.
        try {
            List<ServerPlayer> fakes = FakePlayerUtils.listAllFakePlayers(context.getSource().getServer());
            if (fakes.isEmpty()) {
                context.getSource().sendFailure(tl("strayskins.error.fakeplayer_none"));
                return 0;
            }
            Path serverDir = context.getSource().getServer().getServerDirectory();
            Path capeDir = serverDir.resolve("strayskins").resolve("fake").resolve("cape");
            List<String> capeFiles = listPngFiles(capeDir);
            if (capeFiles.isEmpty()) {
                context.getSource().sendFailure(tl("strayskins.error.no_cape_files"));
                return 0;
            }
            List<CompletableFuture<Boolean>> futures = new ArrayList<>();
            for (ServerPlayer fake : fakes) {
                Random random = new Random();
                CompletableFuture<Boolean> f = PlayerCommandExecutors.applyCapeFromFile(context, fake,
                        capeFiles.get(random.nextInt(capeFiles.size())), true);
                if (f != null) {
                    futures.add(f);
                }
            }
            sendAllSummaryAfter(context, futures, "strayskins.fakeplayer.all_cape_applied");
            return 1;
        } catch (Exception e) {
            StraySkins.LOGGER.error("给所有假人随机披风命令时出错: {}", e.getMessage(), e);
            context.getSource().sendFailure(red(getErrorMessage(e)));
            return 0;
        }
    }

    // ===== Fake player all playerSelf executor =====

    /** 所有假人加载自己外观：所有假人使用执行者本地保存的外观 */
    public static int executeFakePlayerAllPlayerSelf(CommandContext<CommandSourceStack> context) {
        // One appearance, the runner's own, is checked once and then applied to every fake.
        try {
            List<ServerPlayer> fakes = FakePlayerUtils.listAllFakePlayers(context.getSource().getServer());
            if (fakes.isEmpty()) {
                context.getSource().sendFailure(tl("strayskins.error.fakeplayer_none"));
                return 0;
            }

            // Lookup and file checks run once before the loop, so a missing mapping or missing
            // files fail the whole batch before any fake is touched.
            String targetPlayerName = context.getSource().getPlayer().getName().getString();
            Path serverDir = context.getSource().getServer().getServerDirectory();
            Path playerFile = serverDir.resolve("strayskins").resolve("player.txt");
            Map<String, UUID> playerMap = loadPlayerMapping(playerFile);

            UUID targetUUID = playerMap.get(targetPlayerName);
            if (targetUUID == null) {
                context.getSource().sendFailure(
                        tl("strayskins.error.player_not_found", targetPlayerName));
                return 0;
            }

            String fileName = targetPlayerName + ".png";
            Path skinFile = serverDir.resolve("strayskins").resolve("skin").resolve(fileName);
            Path capeFile = serverDir.resolve("strayskins").resolve("cape").resolve(fileName);
            boolean hasSkin = Files.exists(skinFile);
            boolean hasCape = Files.exists(capeFile);

            if (!hasSkin && !hasCape) {
                context.getSource().sendFailure(
                        tl("strayskins.error.no_player_files", targetPlayerName, fileName));
                return 0;
            }

            List<CompletableFuture<Boolean>> futures = new ArrayList<>();
            for (ServerPlayer fake : fakes) {
                // The batch form with true is used for each fake, and every returned future is
                // added, since this loop has no null check.
                futures.add(PlayerCommandExecutors.applySkinAndCape(context, fake, fileName,
                        hasSkin, hasCape, true, serverDir.resolve("strayskins")));
            }
            sendAllSummaryAfter(context, futures, "strayskins.fakeplayer.all_applied");
            return 1;
        } catch (Exception e) {
            StraySkins.LOGGER.error("给所有假人加载自己外观命令时出错: {}", e.getMessage(), e);
            context.getSource().sendFailure(red(getErrorMessage(e)));
            return 0;
        }
    }

    // ===== Fake player all playerName executor =====

    /** 所有假人加载指定玩家外观 */
    public static int executeFakePlayerAllPlayer(CommandContext<CommandSourceStack> context) {
        // Same as the self variant but the source name comes from the playerName argument.
        try {
            List<ServerPlayer> fakes = FakePlayerUtils.listAllFakePlayers(context.getSource().getServer());
            if (fakes.isEmpty()) {
                context.getSource().sendFailure(tl("strayskins.error.fakeplayer_none"));
                return 0;
            }

            // Validation matches the single-fake playerName handler: the name must be in
            // player.txt and at least one of Name.png under strayskins/skin or strayskins/cape
            // must exist.
            String targetPlayerName = StringArgumentType.getString(context, "playerName");
            Path serverDir = context.getSource().getServer().getServerDirectory();
            Path playerFile = serverDir.resolve("strayskins").resolve("player.txt");
            Map<String, UUID> playerMap = loadPlayerMapping(playerFile);

            UUID targetUUID = playerMap.get(targetPlayerName);
            if (targetUUID == null) {
                context.getSource().sendFailure(
                        tl("strayskins.error.player_not_found", targetPlayerName));
                return 0;
            }

            String fileName = targetPlayerName + ".png";
            Path skinFile = serverDir.resolve("strayskins").resolve("skin").resolve(fileName);
            Path capeFile = serverDir.resolve("strayskins").resolve("cape").resolve(fileName);
            boolean hasSkin = Files.exists(skinFile);
            boolean hasCape = Files.exists(capeFile);

            if (!hasSkin && !hasCape) {
                context.getSource().sendFailure(
                        tl("strayskins.error.no_player_files", targetPlayerName, fileName));
                return 0;
            }

            List<CompletableFuture<Boolean>> futures = new ArrayList<>();
            for (ServerPlayer fake : fakes) {
                futures.add(PlayerCommandExecutors.applySkinAndCape(context, fake, fileName,
                        hasSkin, hasCape, true, serverDir.resolve("strayskins")));
            }
            sendAllSummaryAfter(context, futures, "strayskins.fakeplayer.all_applied");
            return 1;
        } catch (Exception e) {
            StraySkins.LOGGER.error("给所有假人加载指定玩家命令时出错: {}", e.getMessage(), e);
            context.getSource().sendFailure(red(getErrorMessage(e)));
            return 0;
        }
    }

    // ===== Fake player all clear executor =====

    /** 所有假人清除外观 */
    public static int executeFakePlayerAllClear(CommandContext<CommandSourceStack> context) {
        // Clears every fake synchronously; there are no futures, so the reply is sent directly.
        try {
            List<ServerPlayer> fakes = FakePlayerUtils.listAllFakePlayers(context.getSource().getServer());
            if (fakes.isEmpty()) {
                context.getSource().sendFailure(tl("strayskins.error.fakeplayer_none"));
                return 0;
            }
            // Each fake is cleared in its own applySkin call; the returned collections are not
            // checked, so the cleared message is sent even when every fake was already default.
            for (ServerPlayer fake : fakes) {
                SkinService.applySkin(Collections.singleton(fake), SkinValue.EMPTY, true);
            }
            context.getSource().sendSuccess(() ->
                    tl("strayskins.fakeplayer.cleared"), false);
            return 1;
        } catch (Exception e) {
            StraySkins.LOGGER.error("清除所有假人外观命令时出错: {}", e.getMessage(), e);
            context.getSource().sendFailure(red(getErrorMessage(e)));
            return 0;
        }
    }

    // ===== Fake player all clearSkin executor =====

    /** 所有假人清除皮肤 */
    public static int executeFakePlayerAllClearSkin(CommandContext<CommandSourceStack> context) {
        // Removes only the skin from every fake and reports whether at least one fake changed.
        try {
            List<ServerPlayer> fakes = FakePlayerUtils.listAllFakePlayers(context.getSource().getServer());
            if (fakes.isEmpty()) {
                context.getSource().sendFailure(tl("strayskins.error.fakeplayer_none"));
                return 0;
            }
            // Starts false and becomes true on the first fake whose property had something to
            // remove; it selects between skin_cleared and nothing_cleared.
            boolean anyCleared = false;
            for (ServerPlayer fake : fakes) {
                Property currentProperty = PlayerUtils.getPlayerSkin(fake.getGameProfile());
                Property clearedProperty = buildClearedProperty(currentProperty, true, false);
                // Fakes with nothing to clear are skipped without applySkin, so they are left
                // untouched.
                if (clearedProperty != null) {
                    SkinValue clearedValue = new SkinValue("local", "none", null, clearedProperty);
                    SkinService.applySkin(Collections.singleton(fake), clearedValue, true);
                    anyCleared = true;
                }
            }
            if (anyCleared) {
                context.getSource().sendSuccess(() ->
                        tl("strayskins.fakeplayer.skin_cleared"), false);
            } else {
                context.getSource().sendSuccess(() ->
                        tl("strayskins.fakeplayer.nothing_cleared"), false);
            }
            return 1;
        } catch (Exception e) {
            StraySkins.LOGGER.error("清除所有假人皮肤命令时出错: {}", e.getMessage(), e);
            context.getSource().sendFailure(red(getErrorMessage(e)));
            return 0;
        }
    }

    // ===== Fake player all clearCape executor =====

    /** 所有假人清除披风 */
    public static int executeFakePlayerAllClearCape(CommandContext<CommandSourceStack> context) {
        // Cape counterpart of the all-fake skin clear with the flags swapped to false,true.
        try {
            List<ServerPlayer> fakes = FakePlayerUtils.listAllFakePlayers(context.getSource().getServer());
            if (fakes.isEmpty()) {
                context.getSource().sendFailure(tl("strayskins.error.fakeplayer_none"));
                return 0;
            }
            // As in the skin version, this flag picks cape_cleared when any fake changed,
            // otherwise nothing_cleared.
            boolean anyCleared = false;
            for (ServerPlayer fake : fakes) {
                Property currentProperty = PlayerUtils.getPlayerSkin(fake.getGameProfile());
                Property clearedProperty = buildClearedProperty(currentProperty, false, true);
                if (clearedProperty != null) {
                    SkinValue clearedValue = new SkinValue("local", "none", null, clearedProperty);
                    SkinService.applySkin(Collections.singleton(fake), clearedValue, true);
                    anyCleared = true;
                }
            }
            if (anyCleared) {
                context.getSource().sendSuccess(() ->
                        tl("strayskins.fakeplayer.cape_cleared"), false);
            } else {
                context.getSource().sendSuccess(() ->
                        tl("strayskins.fakeplayer.nothing_cleared"), false);
            }
            return 1;
        } catch (Exception e) {
            StraySkins.LOGGER.error("清除所有假人披风命令时出错: {}", e.getMessage(), e);
            context.getSource().sendFailure(red(getErrorMessage(e)));
            return 0;
        }
    }

    // ===== Fake player all body executor =====

    /** 所有假人切换显示模型：对所有假人独立切换 WIDE/SLIM */
    public static int executeFakePlayerAllBody(CommandContext<CommandSourceStack> context) {
        // Toggles the arm model of every fake independently, so a mix of slim and wide fakes is
        // flipped fake by fake rather than set to one model.
        try {
            List<ServerPlayer> fakes = FakePlayerUtils.listAllFakePlayers(context.getSource().getServer());
            if (fakes.isEmpty()) {
                context.getSource().sendFailure(tl("strayskins.error.fakeplayer_none"));
                return 0;
            }

            List<CompletableFuture<Boolean>> futures = new ArrayList<>();
            for (ServerPlayer fake : fakes) {
                // The silent overload skips the loading message and uses applySilent; a fake with
                // no stored skin contributes a future already completed false.
                futures.add(runFakeBodySwitch(context, fake, true));
            }
            sendAllSummaryAfter(context, futures, "strayskins.fakeplayer.all_body_switched");
            return 1;
        } catch (Exception e) {
            StraySkins.LOGGER.error("切换所有假人模型命令时出错: {}", e.getMessage(), e);
            context.getSource().sendFailure(red(getErrorMessage(e)));
            return 0;
        }
    }

    // ===== Fake player body executor =====

    /** 假人切换显示模型：每个玩家独立状态，只影响手臂粗细 */
    public static int executeFakeBody(CommandContext<CommandSourceStack> context) {
        // Toggles the arm model of one fake and returns 1 once the switch is started; the future
        // is not used.
        try {
            String fakeName = StringArgumentType.getString(context, "fakeName");
            ServerPlayer fake = FakePlayerUtils.findFakePlayer(
                    context.getSource().getServer(), fakeName);
            if (fake == null) {
                context.getSource().sendFailure(
                        tl("strayskins.error.fake_not_found", fakeName));
                return 0;
            }

            runFakeBodySwitch(context, fake);
            return 1;
        } catch (Exception e) {
            StraySkins.LOGGER.error("执行假人模型切换命令时出错: {}", e.getMessage(), e);
            context.getSource().sendFailure(red(getErrorMessage(e)));
            return 0;
        }
    }

    /**
     * Single-fake form: silent false, so the loading message is shown and the result goes to
     * finishApply.
     */
    private static CompletableFuture<Boolean> runFakeBodySwitch(
            CommandContext<CommandSourceStack> context, ServerPlayer fake) {
        return runFakeBodySwitch(context, fake, false);
    }

    /** 假人切换显示模型的核心逻辑；silent=true 表示批量调用 */
    private static CompletableFuture<Boolean> runFakeBodySwitch(
            CommandContext<CommandSourceStack> context, ServerPlayer fake, boolean silent) {

        // 读取假人当前保存的外观，并根据当前手臂模型决定切换目标
        SkinValue currentSkin = SkinStorage.getInstance().getSkin(fake.getGameProfile().name());
        // With no stored SkinValue there is nothing to rebuild; the failure message is sent even
        // in silent mode and the future completes false, which a batch passes to its summary as
        // false.
        if (currentSkin == null) {
            context.getSource().sendFailure(tl("strayskins.error.no_body_skin"));
            return CompletableFuture.completedFuture(false);
        }
        Property currentProperty = PlayerUtils.getPlayerSkin(fake.getGameProfile());
        // The current variant comes from the live profile property, not the stored SkinValue; a
        // missing property or URL leaves the variant null.
        Pair<String, SkinVariant> skinUrl = (currentProperty != null)
                ? PlayerUtils.getSkinUrl(currentProperty) : null;
        SkinVariant currentVariant = (skinUrl != null) ? skinUrl.right() : null;

        SkinVariant newVariant;
        Component modelName;
        // Toggle rule: SLIM becomes CLASSIC, shown as wide, while CLASSIC or a null variant
        // becomes SLIM; for example a fake whose profile has no skin URL switches to SLIM.
        if (currentVariant == SkinVariant.SLIM) {
            newVariant = SkinVariant.CLASSIC;
            modelName = tl("strayskins.model.wide");
        } else {
            newVariant = SkinVariant.SLIM;
            modelName = tl("strayskins.model.slim");
        }

        var server = context.getSource().getServer();
        Path serverDir = server.getServerDirectory();
        // Captured before the task starts: the stored argument becomes the new SkinValue's
        // argument, with skin.png as the fallback when it is null.
        final String fileName = currentSkin.argument();
        if (!silent) {
            context.getSource().sendSuccess(() ->
                    tl("strayskins.loading.body"), false);
        }

        // Returns the future from runAsync; silent chooses applySilent for batches and finishApply
        // for a single fake, both given this fake and the built result.
        return runAsync(context, () -> {
                    // 异步：基于原始皮肤 + 披风构建新变体 Property
                    // 从本地 strayskins/player/<playerName>/ 读取
                    Path playerDir = serverDir.resolve("strayskins").resolve("player")
                            .resolve(fake.getGameProfile().name());
                    Path skinFile = playerDir.resolve("skin.png");
                    Path capeFile = playerDir.resolve("cape.png");
                    // skin.png must be a regular file or the task fails with no_body_skin;
                    // cape.png is passed along whether or not it exists.
                    if (!Files.isRegularFile(skinFile))
                        throw new SkinCommandException(tl("strayskins.error.no_body_skin"));

                    // The new Property is rebuilt from the local files with the chosen variant
                    // rather than edited from the current one; null fails with the same
                    // no_body_skin message as a missing file.
                    Property finalProperty = buildAppearanceProperty(null, skinFile, capeFile, newVariant, false);
                    if (finalProperty == null) {
                        throw new SkinCommandException(tl("strayskins.error.no_body_skin"));
                    }

                    // The stored provider is kept, so only the variant, property and possibly the
                    // argument differ from the previous SkinValue.
                    SkinValue newSkinValue = new SkinValue(currentSkin.provider(),
                            fileName != null ? fileName : "skin.png", newVariant, finalProperty);
                    // Both messages name the target model, for example wide after leaving SLIM;
                    // the completion callback picks the applied or the already text.
                    Component applied = Component.literal("").append(tl("strayskins.header.body"))
                            .append(tl("strayskins.success.body_switched", modelName));
                    Component already = Component.literal("").append(tl("strayskins.header.body"))
                            .append(tl("strayskins.success.body_already", modelName));
                    return new AsyncSkinResult(newSkinValue, applied, already);
                },
                silent ? result -> applySilent(context, fake, result)
                       : result -> finishApply(context, fake, result));
    }
}
