// Stand-in for Minecraft's dedicated server, not its code: offline-mode players over loopback, and a main thread that runs tasks.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    private final PlayerList playerList = new PlayerList();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final ServerSocket socket;
    private boolean running = true;

    public MinecraftServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(this::accept);
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** The main thread: runs the tasks until stop(). */
    public void run() {
        try {
            while (running) tasks.take().run();
            socket.close();
        } catch (InterruptedException | IOException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void stop() {
        execute(() -> running = false);
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    private void accept() {
        try {
            while (true) {
                Connection connection = new Connection(socket.accept());
                daemon(() -> serve(connection));
            }
        } catch (IOException closed) {
        }
    }

    private void serve(Connection connection) {
        Connection.Message login = connection.read();
        if (login == null) return;
        String name = login.text();
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(new GameProfile(uuid, name), connection);
        connection.send("login", uuid.toString(), new byte[0]);
        // A second login under the same name is added beside the first here, where the game's
        // server disconnects the earlier player.
        execute(() -> playerList.add(player));
        for (Connection.Message message; (message = connection.read()) != null; ) {
            if (message.kind().equals("payload")) ServerPlayNetworking.receive(this, player, message.text(), message.data());
        }
        execute(() -> playerList.remove(player));
    }
}
