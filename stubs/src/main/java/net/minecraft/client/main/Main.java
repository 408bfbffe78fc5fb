// Stand-in for Minecraft's client start, not its code: --gameDir DIR --username NAME --quickPlayMultiplayer HOST:PORT,
// then typed commands: tick [N], key F6, skin NAME [FILE], disconnect, quit.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.ClientAsset;

public class Main {
    private static final int GLFW_KEY_F1 = 290;

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        // Arguments are taken strictly in pairs, so a flag given without a value shifts every
        // later pair; the game's option parser also accepts such flags.
        for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i], args[i + 1]);
        String name = options.getOrDefault("--username", "Player");
        // Without this option the stub joins localhost:25565, where the game would open its title
        // screen instead.
        String[] server = options.getOrDefault("--quickPlayMultiplayer", "localhost:25565").split(":");
        FabricLoader.getInstance().launch(Path.of(options.getOrDefault("--gameDir", ".")).toAbsolutePath(), "client");
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.connect(server[0], Integer.parseInt(server[1]), name);
        System.out.println("Joined " + server[0] + ":" + server[1] + " as " + name);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            try {
                System.out.println(command(minecraft, line.trim().split(" +")));
            } catch (Exception e) {
                System.out.println("Error: " + e);
            }
        }
        minecraft.stop();
        System.out.println("Stopped");
        System.exit(0);
    }

    private static String command(Minecraft minecraft, String[] words) throws Exception {
        switch (words[0]) {
            case "tick":
                int count = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                for (int i = 0; i < count; i++) minecraft.tick();
                return "Ticked " + count;
            case "key":
                KeyMapping.click(GLFW_KEY_F1 - 1 + Integer.parseInt(words[1].substring(1)));
                return "Pressed " + words[1];
            case "skin":
                AbstractClientPlayer player = minecraft.level.players().stream()
                        .filter(p -> p.getGameProfile().name().equals(words[1])).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("no player " + words[1]));
                ClientAsset.Texture body = player.getSkin().body();
                String shown = words[1] + ": body " + body.id() + ", texture " + body.texturePath();
                if (words.length < 3) return shown;
                DynamicTexture texture = minecraft.getTextureManager().getTexture(body.texturePath());
                if (texture == null) return shown + ", not a loaded texture";
                texture.uploaded().writeToFile(Path.of(words[2]));
                return shown + ", written to " + words[2];
            case "disconnect":
                minecraft.disconnect();
                return "Disconnected";
            default:
                return "Unknown command: " + String.join(" ", words);
        }
    }
}
