// Stand-in for Fabric Loader, not its code: the game folder, and the entrypoints of every fabric.mod.json on the class path.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.api.ModInitializer;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private Path gameDir;

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        // Null until launch is called.
        return gameDir;
    }

    /** Every fabric.mod.json on the class path. */
    public static List<JsonObject> mods() throws IOException {
        List<JsonObject> mods = new ArrayList<>();
        for (URL url : Collections.list(ClassLoader.getSystemResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                mods.add(JsonParser.parseReader(reader).getAsJsonObject());
            }
        }
        return mods;
    }

    /** Calls the "main" entrypoints, then those of each side given: "client", "server". */
    public void launch(Path gameDir, String... sides) throws Exception {
        this.gameDir = gameDir;
        List<String> keys = new ArrayList<>(List.of("main"));
        // Runs every side given, so client and server entrypoints both run in one process, which
        // Fabric Loader never does.
        keys.addAll(List.of(sides));
        for (String key : keys) {
            for (JsonObject mod : mods()) {
                JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
                if (entrypoints == null || !entrypoints.has(key)) continue;
                for (JsonElement name : entrypoints.getAsJsonArray(key)) {
                    // Needs a public no-argument constructor; Fabric Loader also accepts
                    // Class::member entrypoints.
                    Object entrypoint = Class.forName(name.getAsString()).getConstructor().newInstance();
                    switch (key) {
                        case "main" -> ((ModInitializer) entrypoint).onInitialize();
                        case "client" -> ((ClientModInitializer) entrypoint).onInitializeClient();
                        default -> ((DedicatedServerModInitializer) entrypoint).onInitializeServer();
                    }
                }
            }
        }
    }
}
