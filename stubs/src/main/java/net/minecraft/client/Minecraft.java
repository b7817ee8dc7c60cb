// Stand-in for Minecraft's client: game folder, logged-in user, skin and texture managers, connection, client thread.
package net.minecraft.client;

import java.io.File;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.util.thread.BlockableEventLoop;

public class Minecraft extends BlockableEventLoop {
    private static volatile Minecraft instance;

    public final File gameDirectory;
    private final User user;
    private final TextureManager textureManager = new TextureManager();
    private final SkinManager skinManager;
    private volatile ClientPacketListener connection;

    public Minecraft(File gameDirectory, User user) {
        super("Render thread");
        this.gameDirectory = gameDirectory;
        this.user = user;
        this.skinManager = new SkinManager(textureManager, gameDirectory.toPath().resolve("assets").resolve("skins"));
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public User getUser() {
        return user;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public SkinManager getSkinManager() {
        return skinManager;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    /**
     * Only this stub has a setter; in the game the connection is set when joining a server.
     */
    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    @Override
    public void halt() {
        super.halt();
        if (instance == this) instance = null;
    }
}
