/*
 * Builds the whole /strayskins command tree when register is handed the server's dispatcher, after
 * which Brigadier does the parsing, the suggestions and the dispatch. The top-level literals act
 * on the command sender's own player or on Mojang lookups. The fakeplayer branch splits into an
 * "all" literal and a fakeName argument, and their children mirror each other. Every file or
 * player-name argument comes from a fresh builder, so each parent node gets its own child.
 */
package com.mivalor.strayskins.command;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mivalor.strayskins.util.FakePlayerUtils;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;

/**
 * Registers the /strayskins command tree. Every node only hands over to a static executor in
 * PlayerCommandExecutors, MojangCommandExecutors or FakeCommandExecutors; the argument names
 * ("file", "playerName", "fakeName") are the ones those executors read.
 */
public final class StraySkinsCommand {

    /** Offers the names of the fake players that are online. */
    private static final SuggestionProvider<CommandSourceStack> FAKE_NAMES = (ctx, builder) ->
            SharedSuggestionProvider.suggest(FakePlayerUtils.listFakePlayerNames(ctx.getSource().getServer()), builder);

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private StraySkinsCommand() {}

    /**
     * The root runs executeDefault when typed alone. Several subcommands have both a bare form and
     * an argument child, so /strayskins skin and /strayskins skin "a b.png" reach different
     * executors.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(literal("strayskins")
                .executes(PlayerCommandExecutors::executeDefault)
                .then(literal("skin")
                        .executes(PlayerCommandExecutors::executeSetSkin)
                        .then(fileArg().executes(PlayerCommandExecutors::executeSetSkinWithFile)))
                .then(literal("cape")
                        .executes(PlayerCommandExecutors::executeSetCape)
                        .then(fileArg().executes(PlayerCommandExecutors::executeSetCapeWithFile)))
                .then(literal("any").executes(MojangCommandExecutors::executeRandomAny))
                .then(literal("anySkin").executes(PlayerCommandExecutors::executeRandomSkin))
                .then(literal("anyCape").executes(PlayerCommandExecutors::executeRandomCape))
                .then(literal("clear").executes(PlayerCommandExecutors::executeClearAll))
                .then(literal("clearSkin").executes(PlayerCommandExecutors::executeClearSkin))
                .then(literal("clearCape").executes(PlayerCommandExecutors::executeClearCape))
                .then(literal("player")
                        .executes(PlayerCommandExecutors::executePlayerNearest)
                        .then(playerNameArg().executes(PlayerCommandExecutors::executePlayer)))
                .then(literal("list").executes(PlayerCommandExecutors::executeListSkins))
                .then(literal("help").executes(PlayerCommandExecutors::executeHelp))
                .then(literal("body").executes(MojangCommandExecutors::executeToggleBody))
                .then(literal("mojang")
                        .executes(MojangCommandExecutors::executeMojang)
                        .then(playerNameArg().executes(MojangCommandExecutors::executeMojangWithPlayer)))
                .then(literal("fakeplayer")
                        .then(allFakesNode())
                        .then(oneFakeNode())));
    }

    /** /strayskins fakeplayer all ...: the same action on every online fake player. */
    private static LiteralArgumentBuilder<CommandSourceStack> allFakesNode() {
        // Here mojang routes both with and without a playerName to executeFakePlayerAllMojang, so
        // that executor has to cope with the argument being absent. Unlike the top-level commands,
        // skin and cape have no bare form here, so a file name is required.
        return literal("all")
                .then(literal("mojang")
                        .executes(FakeCommandExecutors::executeFakePlayerAllMojang)
                        .then(playerNameArg().executes(FakeCommandExecutors::executeFakePlayerAllMojang)))
                .then(literal("skin").then(fileArg().executes(FakeCommandExecutors::executeFakePlayerAllSkin)))
                .then(literal("cape").then(fileArg().executes(FakeCommandExecutors::executeFakePlayerAllCape)))
                .then(literal("any").executes(FakeCommandExecutors::executeFakePlayerAllAny))
                .then(literal("anySkin").executes(FakeCommandExecutors::executeFakePlayerAllAnySkin))
                .then(literal("anyCape").executes(FakeCommandExecutors::executeFakePlayerAllAnyCape))
                .then(literal("playerSelf").executes(FakeCommandExecutors::executeFakePlayerAllPlayerSelf))
                .then(literal("player").then(playerNameArg().executes(FakeCommandExecutors::executeFakePlayerAllPlayer)))
                .then(literal("clear").executes(FakeCommandExecutors::executeFakePlayerAllClear))
                .then(literal("clearSkin").executes(FakeCommandExecutors::executeFakePlayerAllClearSkin))
                .then(literal("clearCape").executes(FakeCommandExecutors::executeFakePlayerAllClearCape))
                .then(literal("body").executes(FakeCommandExecutors::executeFakePlayerAllBody));
    }

    /** /strayskins fakeplayer &lt;fakeName&gt; ...: the action on one fake player. */
    private static RequiredArgumentBuilder<CommandSourceStack, String> oneFakeNode() {
        // Suggestions come from FAKE_NAMES, but any string parses, so an unknown name still
        // reaches the executor, which reports it (the tests expect "Fake player Nobody not
        // found."). The child literals are the same set as under "all", each bound to the
        // single-fake executor.
        return argument("fakeName", StringArgumentType.string()).suggests(FAKE_NAMES)
                .then(literal("mojang")
                        .executes(FakeCommandExecutors::executeFakeMojang)
                        .then(playerNameArg().executes(FakeCommandExecutors::executeFakeMojang)))
                .then(literal("skin").then(fileArg().executes(FakeCommandExecutors::executeFakeSkin)))
                .then(literal("cape").then(fileArg().executes(FakeCommandExecutors::executeFakeCape)))
                .then(literal("any").executes(FakeCommandExecutors::executeFakeAny))
                .then(literal("anySkin").executes(FakeCommandExecutors::executeFakeAnySkin))
                .then(literal("anyCape").executes(FakeCommandExecutors::executeFakeAnyCape))
                .then(literal("playerSelf").executes(FakeCommandExecutors::executeFakePlayerSelf))
                .then(literal("player").then(playerNameArg().executes(FakeCommandExecutors::executeFakePlayerByName)))
                .then(literal("clear").executes(FakeCommandExecutors::executeFakeClear))
                .then(literal("clearSkin").executes(FakeCommandExecutors::executeFakeClearSkin))
                .then(literal("clearCape").executes(FakeCommandExecutors::executeFakeClearCape))
                .then(literal("body").executes(FakeCommandExecutors::executeFakeBody));
    }

    /** A file name; quoted, it may hold spaces. */
    private static RequiredArgumentBuilder<CommandSourceStack, String> fileArg() {
        // A new builder on each call gives every skin and cape node its own "file" child.
        return argument("file", StringArgumentType.string());
    }

    /**
     * Parses like fileArg and is read as "playerName" by the player, mojang and fake-player
     * executors alike.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> playerNameArg() {
        return argument("playerName", StringArgumentType.string());
    }
}
