/*
 * Wires the mod into Fabric's three entry points. The common initializer registers the commands
 * and rebuilds the shared HTTP client. On server start it points the skin root and the appearance
 * storage at the server directory, and it restores each joining player's saved appearance. The
 * client initializer marks the process as a client, builds the render pipeline, and extracts the
 * launcher skin off-thread once the client has started. It also hooks up networking, the animation
 * ticks and cleanup on disconnect. The dedicated-server initializer only registers the server-side
 * packet receivers.
 */
package com.mivalor.strayskins;

import com.mivalor.strayskins.client.AnimationCache;
import com.mivalor.strayskins.client.AnimationManager;
import com.mivalor.strayskins.client.LauncherSkinExtractor;
import com.mivalor.strayskins.client.StraySkinsRenderTypes;
import com.mivalor.strayskins.command.StraySkinsCommand;
import com.mivalor.strayskins.network.SkinSyncNetwork;
import com.mivalor.strayskins.player.AppearanceService;
import com.mivalor.strayskins.skin.LocalSkinSigner;
import com.mivalor.strayskins.skin.SkinIO;
import com.mivalor.strayskins.skin.SkinStorage;
import com.mivalor.strayskins.util.WebUtils;

import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * StraySkins 主类
 * 自定义皮肤API模组
 */
public class StraySkins implements ModInitializer, ClientModInitializer, DedicatedServerModInitializer {

    public static final String MOD_ID = "strayskins";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    /** 仅 ClientModInitializer 把它翻成 true（保证只在客户端 classpath 上触发）。 */
    public static volatile boolean IS_CLIENT = false;

    @Override
    public void onInitialize() {
        LOGGER.info("StraySkins模组已加载");
        // The callback fires whenever a server builds its command dispatcher, so the commands
        // exist on integrated and dedicated servers alike.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            StraySkinsCommand.register(dispatcher);
            LOGGER.info("StraySkins commands registered");
        });
        WebUtils.recreateHttpClient();
        // 服务器启动时设置皮肤根目录（图片请求也从这里下发）与外观存储
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            // SERVER_STARTING fires before any player can join, so the root and storage set here
            // are in place before the JOIN handler below restores appearances; note the root is
            // the strayskins subfolder while SkinIO gets the bare server directory.
            LocalSkinSigner.setSkinRoot(server.getServerDirectory().resolve(MOD_ID));
            SkinStorage.setInstance(new SkinStorage(new SkinIO(server.getServerDirectory())));
        });
        // 玩家进服时恢复已保存的外观
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                AppearanceService.restoreSavedAppearance(handler.getPlayer()));

    }

    @Override
    public void onInitializeClient() {
        // Set before any other client setup, so code reached from the steps below already sees the
        // client flag.
        IS_CLIENT = true;
        StraySkinsRenderTypes.init();

        // 客户端启动完成后，提取启动器皮肤数据
        ClientLifecycleEvents.CLIENT_STARTED.register((client) -> {
            LOGGER.info("客户端已启动，开始提取皮肤数据...");
            // 异步执行，避免阻塞启动
            CompletableFuture.runAsync(() -> {
                // The extractor does blocking HTTP and file I/O; running it on the common pool
                // keeps the CLIENT_STARTED callback from waiting on the network.
                LauncherSkinExtractor.extract(client);
            });
        });
        // 注册皮肤同步网络（客户端接收侧）
        SkinSyncNetwork.initClient();
        // 集成服务器的接收侧
        SkinSyncNetwork.initServerForIntegrated();
        // 每个客户端 tick 推进动画纹理
        ClientTickEvents.END_CLIENT_TICK.register(client -> AnimationManager.tick());
        // 断开时清掉待附着的动画帧，避免下次连接沿用前一个世界的状态
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            AnimationCache.clear();
        });
    }

    /**
     * Runs only on a dedicated server; on a client the integrated server's receivers come from
     * onInitializeClient instead.
     */
    @Override
    public void onInitializeServer() {
        // 服务端包接收侧
        SkinSyncNetwork.initServer();
    }
}
