/*
 * Keeps per-player animated skin textures on the client, built from PNG frames on disk under the
 * game directory and from frames received over the network. load reads the "self" folder into raw
 * bytes and decoded images, and records every other subfolder as a pending skin keyed by its
 * lowercased name. tick then attaches the self skin to the local player's UUID, matches pending
 * folders to listed online players by name, turns pending frames into registered textures, and
 * polls modification times to trigger a reload. getBodyTexture returns a reference only after a
 * tick has built that player's texture.
 */
package com.prilafen.snnas;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.prilafen.snnas.network.AnimatedSkinPayload;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;

public class AnimatedSkinManager {
    /**
     * The one shared instance returned by getInstance, so every caller sees the same maps and
     * self-skin fields.
     */
    private static final AnimatedSkinManager INSTANCE = new AnimatedSkinManager();
    private static final String SKINS_FOLDER = "snnas-skins";

    /**
     * Maps a player UUID to its animation. An entry first holds decoded pendingFrames, and tick
     * swaps them for a registered texture, so an entry whose ref is null has not been initialised
     * yet.
     */
    private final Map<UUID, PlayerAnimation> animations = new HashMap<>();
    /**
     * Folder skins waiting for a player with a matching name. The key is the lowercased folder
     * name, so lookups with a lowercased profile name match whatever the case. Only paths are held
     * here; images are decoded once a player matches.
     */
    private final Map<String, PendingSkin> pendingUsername = new HashMap<>();

    /**
     * Raw file bytes of the self frames in sorted file-name order; createSelfPayload sends them
     * unchanged.
     */
    private List<byte[]> selfFrameBytes;
    private List<NativeImage> selfPendingFrames;
    /**
     * Ticks each frame stays on screen. Load overwrites it from the config framerate, clamped to
     * at least 1.
     */
    private int selfTicksPerFrame = 5;
    private BlinksData selfBlinks;
    private boolean hasSelfSkin;

    /**
     * UUID the self animation is currently stored under. Each tick compares it to the local
     * player's UUID, and on a change the existing entry is re-keyed instead of a new texture being
     * built.
     */
    private UUID selfRegisteredUuid;

    private Path skinsDir;

    /**
     * Newest modification time in milliseconds found under skinsDir; tick compares it to a fresh
     * scan to detect edits.
     */
    private long lastModifiedCheck;
    /**
     * Set by scheduleReload and consumed at the start of the next tick, so the reload itself
     * always runs inside tick.
     */
    private boolean reloadScheduled;

    /**
     * Counter for texture identifiers. It is incremented before use, so the first texture gets id
     * 1, and nothing shown resets it, so identifiers are not reused after a reload.
     */
    private int currentTexId;

    public static AnimatedSkinManager getInstance() {
        return INSTANCE;
    }

    /**
     * Resolves the skins folder under the game directory. On first run it creates the folder, a
     * self subfolder and a sample config, then returns without loading because there are no frames
     * yet. Otherwise it loads the self skin and the username skins, then records the newest
     * modification time as a baseline so the next tick does not treat existing files as changed.
     */
    public void load() {
        Path gameDir = FabricLoader.getInstance().getGameDir();
        skinsDir = gameDir.resolve(SKINS_FOLDER);

        try {
            if (!Files.isDirectory(skinsDir)) {
                Files.createDirectories(skinsDir);
                Files.createDirectories(skinsDir.resolve("self"));
                // Sample config: framerate is ticks per frame, and one blink entry names two PNGs,
                // with interval and duration bounds equal to the defaults used by getJsonInt.
                Files.writeString(skinsDir.resolve("self").resolve("config.json"), "{\n  \"framerate\": 5,\n  \"blinks\": [\n    {\n      \"files\": [\"blink1.png\", \"blink2.png\"],\n      \"minInterval\": 200,\n      \"maxInterval\": 600,\n      \"minDuration\": 2,\n      \"maxDuration\": 10\n    }\n  ]\n}");
                AnimatedSkinsMod.LOGGER.info("Created snnas-skins directory. Put your frame PNGs in snnas-skins/self/");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        loadSelfSkin();
        loadUsernameSkins();
        // Taken after loading, so a later scan only reports a higher value when something changes
        // afterwards.
        lastModifiedCheck = getLatestModified(skinsDir);
    }

    @SuppressWarnings("null")
    private JsonObject readConfig(Path dir) {
        Path configPath = dir.resolve("config.json");
        if (Files.exists(configPath)) {
            try (Reader reader = Files.newBufferedReader(configPath)) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Falls back to defaultVal when the config is null, the key is missing or the value is not
     * numeric. No clamping is done here.
     */
    private int parseFramerate(JsonObject config, int defaultVal) {
        if (config != null && config.has("framerate")) {
            try {
                return config.get("framerate").getAsInt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return defaultVal;
    }

    @SuppressWarnings("null")
    private BlinksData parseBlinks(JsonObject config, Path skinDir) {
        if (config == null || !config.has("blinks")) {
            return null;
        }
        JsonArray blinksArray = config.getAsJsonArray("blinks");
        if (blinksArray == null || blinksArray.isEmpty()) {
            return null;
        }

        List<BlinksData.BlinkEntry> entries = new ArrayList<>();
        for (int i = 0; i < blinksArray.size(); i++) {
            JsonObject entryObj = blinksArray.get(i).getAsJsonObject();
            JsonArray filesArray = entryObj.getAsJsonArray("files");
            if (filesArray == null || filesArray.isEmpty()) {
                continue;
            }

            int minInterval = getJsonInt(entryObj, "minInterval", 200);
            int maxInterval = getJsonInt(entryObj, "maxInterval", 600);
            int minDuration = getJsonInt(entryObj, "minDuration", 2);
            int maxDuration = getJsonInt(entryObj, "maxDuration", 10);

            List<NativeImage> frames = new ArrayList<>();
            List<byte[]> frameBytes = new ArrayList<>();
            for (int j = 0; j < filesArray.size(); j++) {
                // Names resolve relative to the skin folder, e.g. "blink1.png" in self becomes
                // self/blink1.png.
                String fileName = filesArray.get(j).getAsString();
                Path filePath = skinDir.resolve(fileName);
                if (!Files.exists(filePath)) {
                    AnimatedSkinsMod.LOGGER.warn("Blink file not found: {}", filePath);
                    continue;
                }
                try {
                    byte[] bytes = Files.readAllBytes(filePath);
                    // The bytes are kept for sending over the network and are decoded from the
                    // same array, so each file is read only once.
                    frameBytes.add(bytes);
                    try (InputStream in = new ByteArrayInputStream(bytes)) {
                        frames.add(NativeImage.read(in));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (!frames.isEmpty()) {
                entries.add(new BlinksData.BlinkEntry(
                        frames.toArray(new NativeImage[0]),
                        frameBytes.toArray(new byte[0][]),
                        minInterval, maxInterval, minDuration, maxDuration));
            }
        }

        if (entries.isEmpty()) {
            return null;
        }
        return new BlinksData(entries);
    }

    /**
     * Unlike parseFramerate, a value that is present but not numeric throws instead of falling
     * back.
     */
    private static int getJsonInt(JsonObject obj, String key, int defaultVal) {
        if (obj.has(key)) {
            return obj.get(key).getAsInt();
        }
        return defaultVal;
    }

    /**
     * Every PNG in self whose lowercased name does not start with "blink" is an animation frame.
     * Frames are ordered by a plain string sort of file names, so "frame10.png" comes before
     * "frame2.png" unless names are zero-padded.
     */
    private void loadSelfSkin() {
        Path selfDir = skinsDir.resolve("self");
        if (!Files.isDirectory(selfDir)) return;

        JsonObject config = readConfig(selfDir);
        int ticksPerFrame = parseFramerate(config, 5);

        List<Path> framePaths = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(selfDir, "*.png")) {
            for (Path entry : stream) {
                String name = entry.getFileName().toString().toLowerCase();
                // Blink images share the folder but are loaded only through the config, so they
                // are kept out of the main frame sequence.
                if (name.startsWith("blink")) continue;
                framePaths.add(entry);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        if (framePaths.isEmpty()) return;
        framePaths.sort(Comparator.comparing(p -> p.getFileName().toString()));

        selfFrameBytes = new ArrayList<>();
        selfPendingFrames = new ArrayList<>();
        for (Path path : framePaths) {
            try {
                selfFrameBytes.add(Files.readAllBytes(path));
                try (InputStream in = Files.newInputStream(path)) {
                    selfPendingFrames.add(NativeImage.read(in));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // If no frame decoded, both lists go back to null, so hasSelfSkin stays false and no
        // payload is offered.
        if (selfPendingFrames.isEmpty()) {
            selfPendingFrames = null;
            selfFrameBytes = null;
            return;
        }

        // A framerate of 0 or below becomes 1, i.e. one frame per tick.
        selfTicksPerFrame = Math.max(1, ticksPerFrame);
        // A malformed blinks section only loses the blinks; the frames still count as a loaded
        // self skin.
        try {
            selfBlinks = parseBlinks(config, selfDir);
        } catch (Exception e) {
            e.printStackTrace();
        }
        hasSelfSkin = true;
        AnimatedSkinsMod.LOGGER.info("Loaded self animated skin ({} frames{})",
                selfPendingFrames.size(),
                selfBlinks != null ? ", " + selfBlinks.entries().length + " blink entries" : "");
    }

    /**
     * Treats each subfolder other than self as the skin of the player whose name equals the folder
     * name. Only paths and config are stored; images are decoded later, once that player is listed
     * online. A folder with no frame PNGs is skipped, and a later folder whose lowercased name
     * collides replaces the earlier one.
     */
    private void loadUsernameSkins() {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(skinsDir)) {
            for (Path entry : stream) {
                if (!Files.isDirectory(entry)) continue;
                String dirName = entry.getFileName().toString();
                if (dirName.equals("self")) continue;

                JsonObject config = readConfig(entry);
                int ticksPerFrame = parseFramerate(config, 5);

                List<Path> framePaths = new ArrayList<>();
                try (DirectoryStream<Path> pngStream = Files.newDirectoryStream(entry, "*.png")) {
                    for (Path p : pngStream) {
                        String name = p.getFileName().toString().toLowerCase();
                        if (name.startsWith("blink")) continue;
                        framePaths.add(p);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }

                if (framePaths.isEmpty()) continue;
                framePaths.sort(Comparator.comparing(p -> p.getFileName().toString()));

                // Mirrors parseBlinks but only records paths of files that exist, without reading
                // them, so a missing blink file is dropped without a log line.
                BlinksConfig blinksConfig = null;
                try {
                    if (config != null && config.has("blinks")) {
                        JsonArray blinksArray = config.getAsJsonArray("blinks");
                        if (blinksArray != null && !blinksArray.isEmpty()) {
                            List<BlinksEntryConfig> entries = new ArrayList<>();
                            for (int i = 0; i < blinksArray.size(); i++) {
                                JsonObject entryObj = blinksArray.get(i).getAsJsonObject();
                                JsonArray filesArray = entryObj.getAsJsonArray("files");
                                if (filesArray == null || filesArray.isEmpty()) continue;

                                int minInterval = getJsonInt(entryObj, "minInterval", 200);
                                int maxInterval = getJsonInt(entryObj, "maxInterval", 600);
                                int minDuration = getJsonInt(entryObj, "minDuration", 2);
                                int maxDuration = getJsonInt(entryObj, "maxDuration", 10);

                                List<Path> blinkPaths = new ArrayList<>();
                                for (int j = 0; j < filesArray.size(); j++) {
                                    Path blinkPath = entry.resolve(filesArray.get(j).getAsString());
                                    if (Files.exists(blinkPath)) {
                                        blinkPaths.add(blinkPath);
                                    }
                                }
                                if (!blinkPaths.isEmpty()) {
                                    entries.add(new BlinksEntryConfig(blinkPaths, minInterval, maxInterval, minDuration, maxDuration));
                                }
                            }
                            if (!entries.isEmpty()) {
                                blinksConfig = new BlinksConfig(entries);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                pendingUsername.put(dirName.toLowerCase(),
                        new PendingSkin(framePaths, ticksPerFrame, blinksConfig));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Path-only counterparts of BlinksData, held by pending username skins until a player match
     * triggers decoding.
     */
    private record BlinksConfig(List<BlinksEntryConfig> entries) {}
    private record BlinksEntryConfig(List<Path> framePaths, int minInterval, int maxInterval, int minDuration, int maxDuration) {}

    /**
     * Runs once per client tick. A scheduled reload runs first, so the rest of the tick sees fresh
     * state, and nothing else runs without a level. Then the self skin is attached, pending
     * username skins are matched, pending frames become textures, every texture is ticked, and
     * finally the folder is polled. The poll only schedules a reload, which runs on the next tick.
     */
    public void tick() {
        if (reloadScheduled) {
            reloadScheduled = false;
            doReload();
        }

        Minecraft client = Minecraft.getInstance();
        if (client.level == null) return;

        if (hasSelfSkin && client.player != null) {
            UUID localUuid = client.player.getUUID();
            // Also true while selfRegisteredUuid is null, as on the first tick after a load or
            // reload.
            if (!localUuid.equals(selfRegisteredUuid)) {
                registerSelfAnimation(localUuid);
            }
        }

        resolvePendingUsernameSkins(client);

        for (PlayerAnimation anim : animations.values()) {
            // Done after all registration, so entries added earlier in this same tick get their
            // texture before their first animation tick.
            if (anim.pendingFrames != null) {
                initAnimation(anim);
            }
            if (anim.texture != null) {
                anim.texture.tick();
            }
        }

        // A full recursive scan on every tick. The baseline is raised before scheduling, so one
        // change schedules only one reload.
        if (skinsDir != null) {
            long latest = getLatestModified(skinsDir);
            if (latest > lastModifiedCheck) {
                lastModifiedCheck = latest;
                scheduleReload();
            }
        }
    }

    /**
     * If an entry exists under the previous self UUID, it is moved to the new key and keeps its
     * texture; otherwise a new entry is built from the self frames.
     */
    private void registerSelfAnimation(UUID localUuid) {
        PlayerAnimation previous = animations.remove(selfRegisteredUuid);
        if (previous != null) {
            previous.uuid = localUuid;
            animations.put(localUuid, previous);
            selfRegisteredUuid = localUuid;
            return;
        }
        if (selfPendingFrames == null || selfPendingFrames.isEmpty()) return;
        PlayerAnimation anim = new PlayerAnimation();
        // The list is copied, so initAnimation nulling the entry's pendingFrames leaves
        // selfPendingFrames intact; the images themselves are shared.
        anim.pendingFrames = new ArrayList<>(selfPendingFrames);
        anim.pendingBlinks = selfBlinks;
        anim.ticksPerFrame = selfTicksPerFrame;
        anim.uuid = localUuid;
        animations.put(localUuid, anim);
        selfRegisteredUuid = localUuid;
        AnimatedSkinsMod.LOGGER.info("Registered self animated skin for {}", localUuid);
    }

    @SuppressWarnings("null")
    private void resolvePendingUsernameSkins(Minecraft client) {
        if (pendingUsername.isEmpty()) return;
        if (client.getConnection() == null) return;

        for (PlayerInfo info : client.getConnection().getListedOnlinePlayers()) {
            UUID uuid = info.getProfile().id();
            // Any existing entry, including the self skin or one received from the network, means
            // the folder skin is not applied.
            if (animations.containsKey(uuid)) continue;

            String name = info.getProfile().name();
            if (name == null) continue;
            PendingSkin pending = pendingUsername.get(name.toLowerCase());
            if (pending == null) continue;

            List<NativeImage> frames = new ArrayList<>();
            for (Path path : pending.framePaths) {
                try (InputStream in = Files.newInputStream(path)) {
                    frames.add(NativeImage.read(in));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // If no frame decodes, no entry is made, so the files are read again on every tick
            // while the player stays listed.
            if (frames.isEmpty()) continue;

            BlinksData blinks = null;
            if (pending.blinksConfig != null) {
                List<BlinksData.BlinkEntry> entries = new ArrayList<>();
                for (BlinksEntryConfig config : pending.blinksConfig.entries) {
                    List<NativeImage> blinkFrames = new ArrayList<>();
                    List<byte[]> blinkBytes = new ArrayList<>();
                    for (Path path : config.framePaths) {
                        try {
                            byte[] bytes = Files.readAllBytes(path);
                            blinkBytes.add(bytes);
                            try (InputStream in = new ByteArrayInputStream(bytes)) {
                                blinkFrames.add(NativeImage.read(in));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (!blinkFrames.isEmpty()) {
                        entries.add(new BlinksData.BlinkEntry(
                                blinkFrames.toArray(new NativeImage[0]),
                                blinkBytes.toArray(new byte[0][]),
                                config.minInterval, config.maxInterval, config.minDuration, config.maxDuration));
                    }
                }
                if (!entries.isEmpty()) {
                    blinks = new BlinksData(entries);
                }
            }

            PlayerAnimation anim = new PlayerAnimation();
            anim.pendingFrames = frames;
            anim.pendingBlinks = blinks;
            anim.ticksPerFrame = pending.ticksPerFrame;
            anim.uuid = uuid;

            animations.put(uuid, anim);
            AnimatedSkinsMod.LOGGER.info("Loaded username skin for {} ({})", name, uuid);
        }
    }

    /**
     * Gives the animation a fresh id and builds two identifiers from it: one to register the
     * texture with the texture manager and one for the ClientAsset reference. For example, id 3
     * gives snnas:animated_3 and snnas:skin/3. The pending fields are cleared so tick does not
     * initialise the entry again.
     */
    private void initAnimation(PlayerAnimation anim) {
        if (anim.pendingFrames == null || anim.pendingFrames.isEmpty()) return;
        int id = ++currentTexId;
        anim.texPath = Identifier.fromNamespaceAndPath("snnas", "animated_" + id);
        anim.texId = Identifier.fromNamespaceAndPath("snnas", "skin/" + id);
        anim.texture = new AnimatedTexture(
                anim.pendingFrames.toArray(new NativeImage[0]),
                anim.ticksPerFrame,
                anim.pendingBlinks);
        anim.pendingFrames = null;
        anim.pendingBlinks = null;
        Minecraft.getInstance().getTextureManager().register(anim.texPath, anim.texture);
        anim.ref = new ClientAsset.ResourceTexture(anim.texId, anim.texPath);
    }

    /**
     * Returns null both for unknown players and for entries whose texture tick has not built yet.
     */
    public ClientAsset.Texture getBodyTexture(UUID playerUuid) {
        PlayerAnimation anim = animations.get(playerUuid);
        return anim != null ? anim.ref : null;
    }

    /**
     * Decodes the frames and blink frames sent for a player, drops any that fail to decode, and
     * replaces any existing entry for that UUID, including a folder skin. If the frame list is
     * empty or nothing decodes, the current entry is left untouched. The new entry is marked
     * fromNetwork, so reloads keep it.
     */
    public void receiveNetworkData(UUID uuid, int ticksPerFrame, List<byte[]> frameData,
                                   List<AnimatedSkinPayload.BlinksEntryData> blinksData) {
        if (frameData.isEmpty()) return;

        List<NativeImage> frames = new ArrayList<>();
        for (byte[] data : frameData) {
            try (InputStream in = new ByteArrayInputStream(data)) {
                frames.add(NativeImage.read(in));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (frames.isEmpty()) return;

        BlinksData blinks = null;
        if (blinksData != null && !blinksData.isEmpty()) {
            List<BlinksData.BlinkEntry> entries = new ArrayList<>();
            for (AnimatedSkinPayload.BlinksEntryData entryData : blinksData) {
                List<NativeImage> blinkFrames = new ArrayList<>();
                for (byte[] data : entryData.frames()) {
                    try (InputStream in = new ByteArrayInputStream(data)) {
                        blinkFrames.add(NativeImage.read(in));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (blinkFrames.isEmpty()) continue;
                // The received byte arrays are stored as sent, alongside the decoded images.
                entries.add(new BlinksData.BlinkEntry(
                        blinkFrames.toArray(new NativeImage[0]),
                        entryData.frames().toArray(new byte[0][]),
                        entryData.minInterval(), entryData.maxInterval(),
                        entryData.minDuration(), entryData.maxDuration()));
            }
            if (!entries.isEmpty()) {
                blinks = new BlinksData(entries);
            }
        }

        PlayerAnimation existing = animations.get(uuid);
        // Before the old entry is overwritten, its registered texture is released and any
        // still-pending images are closed.
        if (existing != null) {
            if (existing.texture != null) Minecraft.getInstance().getTextureManager().release(existing.texPath);
            if (existing.pendingFrames != null) {
                for (NativeImage img : existing.pendingFrames) img.close();
            }
            if (existing.pendingBlinks != null) {
                for (BlinksData.BlinkEntry e : existing.pendingBlinks.entries()) {
                    for (NativeImage img : e.frames) img.close();
                }
            }
        }

        PlayerAnimation anim = new PlayerAnimation();
        anim.pendingFrames = frames;
        anim.pendingBlinks = blinks;
        // A sender value of 0 or below becomes 1 tick per frame.
        anim.ticksPerFrame = Math.max(1, ticksPerFrame);
        anim.uuid = uuid;
        anim.fromNetwork = true;
        animations.put(uuid, anim);
        AnimatedSkinsMod.LOGGER.info("Received animated skin for {} from network ({} frames{})",
                uuid, frames.size(),
                blinks != null ? ", " + blinks.entries().length + " blink entries" : "");
    }

    public boolean hasSelfSkin() {
        // Needs both the flag and non-empty raw bytes, because the payload carries bytes, not
        // decoded images.
        return hasSelfSkin && selfFrameBytes != null && !selfFrameBytes.isEmpty();
    }

    /**
     * Packs the self skin's raw frame bytes and blink bytes with its frame timing for sending, or
     * returns null when there is no self skin. With no local player, a random UUID is put in the
     * payload.
     */
    public AnimatedSkinPayload createSelfPayload() {
        if (!hasSelfSkin() || selfFrameBytes == null) return null;
        Minecraft client = Minecraft.getInstance();
        UUID localUuid = client.player != null ? client.player.getUUID() : UUID.randomUUID();

        List<AnimatedSkinPayload.BlinksEntryData> blinksList = new ArrayList<>();
        if (selfBlinks != null) {
            for (BlinksData.BlinkEntry entry : selfBlinks.entries()) {
                blinksList.add(new AnimatedSkinPayload.BlinksEntryData(
                        List.of(entry.frameBytes),
                        entry.minInterval, entry.maxInterval,
                        entry.minDuration, entry.maxDuration));
            }
        }

        return new AnimatedSkinPayload(localUuid, selfTicksPerFrame, new ArrayList<>(selfFrameBytes), blinksList);
    }

    /**
     * Removes every entry except the one under selfRegisteredUuid, releasing textures and closing
     * pending images. This also drops folder-based username skins, which
     * resolvePendingUsernameSkins rebuilds on a later tick while their players are listed. UUIDs
     * are collected first so the map is not changed while it is being iterated.
     */
    public void clearNetworkData() {
        List<UUID> toRemove = new ArrayList<>();
        for (Map.Entry<UUID, PlayerAnimation> entry : animations.entrySet()) {
            UUID uuid = entry.getKey();
            if (uuid.equals(selfRegisteredUuid)) continue;
            toRemove.add(uuid);
        }
        for (UUID uuid : toRemove) {
            PlayerAnimation anim = animations.remove(uuid);
            if (anim != null) {
                if (anim.texture != null) Minecraft.getInstance().getTextureManager().release(anim.texPath);
                if (anim.pendingFrames != null) {
                    for (NativeImage img : anim.pendingFrames) img.close();
                }
                if (anim.pendingBlinks != null) {
                    for (BlinksData.BlinkEntry e : anim.pendingBlinks.entries()) {
                        for (NativeImage img : e.frames) img.close();
                    }
                }
            }
        }
        AnimatedSkinsMod.LOGGER.info("Cleared network animated skins");
    }

    /**
     * Only sets the flag; the reload runs at the start of the next tick.
     */
    public void scheduleReload() {
        reloadScheduled = true;
    }

    /**
     * Releases and drops every non-network entry, clears all self and pending state, then calls
     * load again. Network entries survive with their textures. Resetting selfRegisteredUuid to
     * null makes the next tick register a fresh self entry from the reloaded frames.
     */
    private void doReload() {
        for (PlayerAnimation anim : animations.values()) {
            if (anim.fromNetwork) continue;
            if (anim.texture != null) Minecraft.getInstance().getTextureManager().release(anim.texPath);
            if (anim.pendingFrames != null) {
                for (NativeImage img : anim.pendingFrames) img.close();
            }
            if (anim.pendingBlinks != null) {
                for (BlinksData.BlinkEntry e : anim.pendingBlinks.entries()) {
                    for (NativeImage img : e.frames) img.close();
                }
            }
        }
        // Done as a separate pass after the releases, because removing entries inside the loop
        // above would break its iteration over values().
        animations.values().removeIf(anim -> !anim.fromNetwork);
        pendingUsername.clear();
        selfPendingFrames = null;
        selfFrameBytes = null;
        selfBlinks = null;
        hasSelfSkin = false;
        selfRegisteredUuid = null;
        load();
    }

    /**
     * Closes textures directly instead of releasing them through the texture manager, then clears
     * all state, so the instance holds nothing until load runs again.
     */
    public void close() {
        for (PlayerAnimation anim : animations.values()) {
            if (anim.texture != null) anim.texture.close();
            if (anim.pendingFrames != null) {
                for (NativeImage img : anim.pendingFrames) img.close();
            }
            if (anim.pendingBlinks != null) {
                for (BlinksData.BlinkEntry e : anim.pendingBlinks.entries()) {
                    for (NativeImage img : e.frames) img.close();
                }
            }
        }
        animations.clear();
        pendingUsername.clear();
        selfPendingFrames = null;
        selfFrameBytes = null;
        selfBlinks = null;
        hasSelfSkin = false;
        selfRegisteredUuid = null;
    }

    /**
     * Returns the newest last-modified time in milliseconds over every entry under dir, recursing
     * into subfolders. A folder's own time counts too, so adding or deleting a file raises the
     * result. Any error ends the scan and returns what was found so far, which is 0 for an
     * unreadable folder.
     */
    private static long getLatestModified(Path dir) {
        long latest = 0;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path entry : stream) {
                long m = Files.getLastModifiedTime(entry).toMillis();
                if (Files.isDirectory(entry)) m = Math.max(m, getLatestModified(entry));
                if (m > latest) latest = m;
            }
        } catch (Exception e) {
        }
        return latest;
    }

    /**
     * Mutable per-player state. Before initAnimation, pendingFrames and pendingBlinks hold decoded
     * images; afterwards texture, texPath, texId and ref are set and the pending fields are null.
     */
    private static class PlayerAnimation {
        UUID uuid;
        AnimatedTexture texture;
        ClientAsset.ResourceTexture ref;
        Identifier texPath;
        Identifier texId;
        List<NativeImage> pendingFrames;
        BlinksData pendingBlinks;
        int ticksPerFrame;
        /**
         * True for entries from receiveNetworkData; doReload keeps these and discards the rest.
         */
        boolean fromNetwork;
    }

    /**
     * Disk paths, timing and blink setup of a username folder skin, kept until a matching online
     * player appears.
     */
    private static class PendingSkin {
        final List<Path> framePaths;
        final int ticksPerFrame;
        final BlinksConfig blinksConfig;

        PendingSkin(List<Path> framePaths, int ticksPerFrame, BlinksConfig blinksConfig) {
            this.framePaths = framePaths;
            this.ticksPerFrame = ticksPerFrame;
            this.blinksConfig = blinksConfig;
        }
    }
}
