// Stand-in host: the part of Fabric Loader and of the game that loads the mod (fabric.mod.json, entrypoints,
// events), runs a server on a folder and, for an integrated game, its local client, driven by typed lines.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivalor.fakeplayer.patches.FakePlayerEntity;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.ClientAsset;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.PlayerSkin;
import standin.mojang.MojangStandIn;

public final class Host implements AutoCloseable {
    public final MinecraftServer server;
    /** The integrated game's local client; null on a dedicated server. */
    public final Minecraft client;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final MojangStandIn mojang;
    private final Consumer<String> out;

    /**
     * Loads the mod and starts the server on serverDir; with a gameDir, also the local client logged in as
     * user (an integrated game), else a dedicated server. With accountsDir, Mojang's servers are the stand-in.
     */
    public Host(Path serverDir, Path gameDir, String user, Path accountsDir, Consumer<String> out) throws Exception {
        this.out = out;
        Event.resetAll();
        PayloadTypeRegistry.reset();
        ServerPlayNetworking.reset();
        ClientPlayNetworking.reset();
        mojang = accountsDir != null ? MojangStandIn.start(accountsDir) : null;
        client = gameDir != null ? new Minecraft(gameDir.toFile(), new User(user, uuidOf(user))) : null;

        Map<String, List<Object>> entrypoints = loadEntrypoints();
        entrypoints.get("main").forEach(e -> ((ModInitializer) e).onInitialize());
        if (client != null) entrypoints.get("client").forEach(e -> ((ClientModInitializer) e).onInitializeClient());
        else entrypoints.get("server").forEach(e -> ((DedicatedServerModInitializer) e).onInitializeServer());

        server = new MinecraftServer(serverDir);
        Commands.CommandSelection selection = client != null ? Commands.CommandSelection.INTEGRATED : Commands.CommandSelection.DEDICATED;
        CommandRegistrationCallback.EVENT.listeners().forEach(l -> l.register(dispatcher, new net.minecraft.commands.CommandBuildContext() { }, selection));
        // Only SERVER_STARTING fires here; Fabric API's SERVER_STARTED, and ServerTickEvents on
        // each tick, never fire for this server.
        server.executeBlocking(() -> ServerLifecycleEvents.SERVER_STARTING.listeners().forEach(l -> l.onServerStarting(server)));
        if (client != null) {
            client.executeBlocking(() -> ClientLifecycleEvents.CLIENT_STARTED.listeners().forEach(l -> l.onClientStarted(client)));
        }
    }

    /** Every "main", "client" and "server" entrypoint of every fabric.mod.json on the class path, one instance per class. */
    private static Map<String, List<Object>> loadEntrypoints() throws Exception {
        Map<String, List<Object>> entrypoints = new HashMap<>();
        Map<String, Object> instances = new HashMap<>();
        for (String kind : List.of("main", "client", "server")) entrypoints.put(kind, new ArrayList<>());
        for (Enumeration<URL> mods = Host.class.getClassLoader().getResources("fabric.mod.json"); mods.hasMoreElements(); ) {
            JsonObject mod;
            try (var reader = new InputStreamReader(mods.nextElement().openStream(), StandardCharsets.UTF_8)) {
                mod = JsonParser.parseReader(reader).getAsJsonObject();
            }
            if (!mod.has("entrypoints")) continue;
            for (Map.Entry<String, List<Object>> kind : entrypoints.entrySet()) {
                if (!mod.getAsJsonObject("entrypoints").has(kind.getKey())) continue;
                // Each entry must be a plain class-name string with a no-argument constructor;
                // Fabric Loader also accepts objects with adapter and value fields and
                // Class::member references, which fail here.
                for (JsonElement name : mod.getAsJsonObject("entrypoints").getAsJsonArray(kind.getKey())) {
                    Object instance = instances.get(name.getAsString());
                    if (instance == null) {
                        instance = Class.forName(name.getAsString()).getDeclaredConstructor().newInstance();
                        instances.put(name.getAsString(), instance);
                    }
                    kind.getValue().add(instance);
                }
            }
        }
        return entrypoints;
    }

    /** The name's UUID: the one the Mojang stand-in gives it, as on an online-mode server, else offline-style. */
    private UUID uuidOf(String name) {
        UUID uuid = mojang != null ? mojang.uuidOf(name) : null;
        return uuid != null ? uuid : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public boolean isLocal(String name) {
        return client != null && client.getUser().getName().equals(name);
    }

    /** A player joins: the local client's user joins with the mod's client, anyone else without it. */
    public ServerPlayer join(String name) {
        ServerPlayer player = new ServerPlayer(server.overworld(), new GameProfile(uuidOf(name), name));
        ClientPacketListener clientConnection = isLocal(name)
                ? new ClientPacketListener(client, packet -> fromClient(player, packet)) : null;
        new ServerGamePacketListenerImpl(player, packet -> toPlayer(name, clientConnection, packet));
        place(player);
        if (clientConnection != null) {
            client.setConnection(clientConnection);
            // ClientPlayConnectionEvents.INIT, which the game fires before JOIN, is skipped here.
            client.executeBlocking(() -> ClientPlayConnectionEvents.JOIN.listeners()
                    .forEach(l -> l.onPlayReady(clientConnection, ClientPlayNetworking::send, client)));
        }
        return player;
    }

    /** A fake player (the fake-player mod's class) joins. */
    public ServerPlayer joinFake(String name) {
        ServerPlayer fake = new FakePlayerEntity(server.overworld(), new GameProfile(uuidOf(name), name));
        place(fake);
        return fake;
    }

    private void place(ServerPlayer player) {
        server.executeBlocking(() -> {
            List<ServerPlayer> players = server.getPlayerList().getPlayers();
            // Players stand 3 blocks apart along x in join order (first at 0, second at 3, third
            // at 6) instead of at the world spawn as in the game.
            player.setPos(players.size() * 3, 64, 0);
            players.add(player);
            player.connection.send(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(players));
            server.getPlayerList().getPlayers().stream().filter(p -> p != player)
                    .forEach(p -> p.connection.send(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(player))));
            // Only JOIN fires; Fabric API's ServerPlayConnectionEvents.INIT, which the game fires
            // before JOIN, is skipped.
            ServerPlayConnectionEvents.JOIN.listeners().forEach(l -> l.onPlayReady(player.connection, payload -> ServerPlayNetworking.send(player, payload), server));
        });
    }

    public void leave(String name) {
        ServerPlayer player = player(name);
        // Fabric API's ServerPlayConnectionEvents.DISCONNECT does not fire when a player leaves;
        // only the local client's DISCONNECT below does.
        server.executeBlocking(() -> {
            server.getPlayerList().getPlayers().remove(player);
            player.setRemoved();
            server.getPlayerList().broadcastAll(new ClientboundPlayerInfoRemovePacket(List.of(player.getGameProfile().id())));
        });
        if (isLocal(name) && client.getConnection() != null) {
            ClientPacketListener connection = client.getConnection();
            client.executeBlocking(() -> {
                ClientPlayConnectionEvents.DISCONNECT.listeners().forEach(l -> l.onPlayDisconnect(connection, client));
                client.setConnection(null);
            });
        }
    }

    public ServerPlayer player(String name) {
        return server.getPlayerList().getPlayers().stream().filter(p -> p.getGameProfile().name().equals(name))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("No player " + name + " online"));
    }

    /** The player types a command line such as "/strayskins list"; returns the command's result. */
    public int command(String name, String line) {
        ServerPlayer player = player(name);
        int[] result = new int[1];
        server.executeBlocking(() -> {
            try {
                result[0] = dispatcher.execute(line.startsWith("/") ? line.substring(1) : line, new CommandSourceStack(server, player));
            } catch (CommandSyntaxException e) {
                player.sendSystemMessage(Component.literal(e.getMessage()));
            }
        });
        return result[0];
    }

    /** The completions the player is offered for a partly typed command line. */
    public List<String> suggest(String name, String line) {
        var parse = dispatcher.parse(line.substring(1), new CommandSourceStack(server, player(name)));
        return dispatcher.getCompletionSuggestions(parse).join().getList().stream().map(s -> s.getText()).toList();
    }

    /** The decoded textures of the player's current profile. */
    public String profile(String name) {
        Property textures = player(name).getGameProfile().properties().get("textures").stream().findFirst().orElse(null);
        return textures == null ? "(no textures)" : new String(Base64.getDecoder().decode(textures.value()), StandardCharsets.UTF_8);
    }

    /** Ticks the local client the given number of times, 50 ms apart as in the game. */
    public void tickClient(int ticks) throws InterruptedException {
        for (int i = 0; i < ticks; i++) {
            // Only END_CLIENT_TICK fires; START_CLIENT_TICK listeners never run here.
            client.executeBlocking(() -> ClientTickEvents.END_CLIENT_TICK.listeners().forEach(l -> l.onEndTick(client)));
            Thread.sleep(50);
        }
    }

    /** For each player the local client lists: its skin and cape textures and the render type its skin is drawn with. */
    public String clientView() {
        StringBuilder view = new StringBuilder();
        client.executeBlocking(() -> {
            if (client.getConnection() == null) return;
            for (PlayerInfo info : client.getConnection().getOnlinePlayers()) {
                PlayerSkin skin = info.getSkin();
                view.append(info.getProfile().name()).append(": skin ").append(describe(skin.body()))
                        .append(", cape ").append(describe(skin.cape()))
                        .append(", render type ").append(new PlayerRenderer().getRenderType(skin, false)).append('\n');
            }
        });
        return view.toString();
    }

    /** A texture's id and, when registered, its class, the first pixel of its current frame and its upload count. */
    private String describe(ClientAsset.Texture texture) {
        if (texture == null) return "none";
        if (!(client.getTextureManager().getTexture(texture.texturePath()) instanceof DynamicTexture dynamic)) {
            return texture.texturePath() + " (not registered)";
        }
        return texture.texturePath() + " (" + dynamic.getClass().getSimpleName() + ", pixel "
                + Integer.toHexString(dynamic.getPixels().getPixel(0, 0)) + ", uploads " + dynamic.uploads() + ")";
    }

    private void toPlayer(String name, ClientPacketListener clientConnection, Packet packet) {
        // Only the local user has a client: for anyone else every packet but system chat is
        // dropped, and chat is printed with each § and the character after it removed.
        if (packet instanceof ClientboundSystemChatPacket chat) {
            out.accept("[" + name + "] " + chat.content().getString().replaceAll("\u00a7.", ""));
        } else if (clientConnection != null && packet instanceof ClientboundCustomPayloadPacket payload) {
            ClientPlayNetworking.receive(payload);
        } else if (clientConnection != null) {
            clientConnection.handle(packet);
        }
    }

    private void fromClient(ServerPlayer player, Packet packet) {
        if (packet instanceof ServerboundCustomPayloadPacket payload) ServerPlayNetworking.receive(player, payload);
    }

    @Override
    public void close() {
        // Halting fires no CLIENT_STOPPING, SERVER_STOPPING or SERVER_STOPPED listeners, unlike
        // the game's shutdown.
        if (client != null) client.halt();
        server.halt();
        if (mojang != null) mojang.close();
    }

    /** Usage: Host [--dedicated] [--user NAME] [--accounts DIR] SERVER_DIR [GAME_DIR]; then lines as in README. */
    public static void main(String[] args) throws Exception {
        boolean dedicated = false;
        String user = "Player";
        Path accounts = null;
        List<String> dirs = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--dedicated" -> dedicated = true;
                case "--user" -> user = args[++i];
                case "--accounts" -> accounts = Path.of(args[++i]);
                default -> dirs.add(args[i]);
            }
        }
        Path serverDir = Path.of(dirs.isEmpty() ? "run/server" : dirs.get(0));
        Path gameDir = dedicated ? null : Path.of(dirs.size() > 1 ? dirs.get(1) : "run/game");
        try (Host host = new Host(serverDir, gameDir, user, accounts, System.out::println)) {
            System.out.println("Host ready (" + (dedicated ? "dedicated server" : "integrated game, local user " + user) + ")");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null && !line.equals("quit"); ) {
                try {
                    host.run(line.trim());
                } catch (Exception e) {
                    System.out.println("! " + e.getMessage());
                }
            }
        }
    }

    private void run(String line) throws Exception {
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] words = line.split(" ", 2);
        switch (words[0]) {
            case "join" -> join(words[1]);
            case "fake" -> joinFake(words[1]);
            case "leave" -> leave(words[1]);
            case "profile" -> out.accept(words[1] + ": " + profile(words[1]));
            case "tick" -> tickClient(Integer.parseInt(words[1]));
            case "client" -> out.accept(clientView());
            case "sleep" -> Thread.sleep(Long.parseLong(words[1]));
            default -> command(words[0], words[1]);
        }
    }
}
