// Stand-in for the Minecraft client, not its code: no window or renderer; a level made from the server's players, ticks on demand.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.net.Socket;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.network.Connection;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public ClientLevel level;
    public LocalPlayer player;
    private ClientPacketListener connection;
    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Joins a server: learns the own UUID and the online players, builds the level, then fires JOIN. */
    public void connect(String host, int port, String name) throws IOException {
        Connection server = new Connection(new Socket(host, port));
        server.send("login", name, new byte[0]);
        player = new LocalPlayer(new GameProfile(UUID.fromString(server.read().text()), name));
        level = new ClientLevel();
        connection = new ClientPacketListener(this, server);
        connection.handlePlayers(server.read().text());
        Thread reader = new Thread(connection::listen, "Client connection");
        reader.setDaemon(true);
        reader.start();
        ClientPlayConnectionEvents.JOIN.invoke(listener -> listener.onPlayReady(connection, connection, this));
    }

    public void disconnect() {
        connection.close();
        ClientPlayConnectionEvents.DISCONNECT.invoke(listener -> listener.onPlayDisconnect(connection, this));
        connection = null;
        level = null;
        player = null;
    }

    /** One client tick: the queued work, then END_CLIENT_TICK. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        // Unlike the game, a tick only runs the queued tasks and END_CLIENT_TICK;
        // START_CLIENT_TICK never fires here.
        ClientTickEvents.END_CLIENT_TICK.invoke(listener -> listener.onEndTick(this));
    }

    public void stop() {
        ClientLifecycleEvents.CLIENT_STOPPING.invoke(listener -> listener.onClientStopping(this));
    }
}
