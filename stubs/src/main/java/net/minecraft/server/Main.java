// Stand-in for Minecraft's dedicated server start, not its code: --port N (25565), stops on "stop" or at the end of its input.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public class Main {
    public static void main(String[] args) throws Exception {
        int port = 25565;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
        }
        FabricLoader.getInstance().launch(Path.of("").toAbsolutePath(), "server");
        MinecraftServer server = new MinecraftServer(port);
        System.out.println("Server listening on localhost:" + server.getPort());
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
                    // Every other line is refused, unlike the game's console, which runs commands.
                    System.out.println("Unknown command: " + line);
                }
            } catch (Exception ignored) {
            }
            server.stop();
        });
        console.setDaemon(true);
        console.start();
        server.run();
        System.out.println("Server stopped");
    }
}
