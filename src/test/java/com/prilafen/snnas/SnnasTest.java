/*
 * Runs the mod end to end against an in-process server. A game client joins while the raw
 * Connection `bob` logs in and sends and reads payloads by hand. start launches the loader with
 * both sides, runs the server on a daemon thread, logs bob in and then connects the client. All
 * tests share that static state and the order that @Order fixes: each rewrites the skin folders,
 * presses the reload key and reads back the colour of the shown body texture. Skins are 1x1 PNGs
 * of one colour, so a texture's identity reduces to a single RGB value.
 */
package com.prilafen.snnas;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.NativeImage;
import com.prilafen.snnas.network.AnimatedSkinPayload;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.lwjgl.glfw.GLFW;

/** The mod as the stand-in game loads it: Alice's client and Bob, who speaks the protocol by hand, on one server. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SnnasTest {
    /**
     * Plain 24-bit RGB with no alpha, so they compare directly with colour(), which masks to
     * 0xffffff.
     */
    static final int RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff, WHITE = 0xffffff;
    static final Minecraft mc = Minecraft.getInstance();
    static final AnimatedSkinManager skins = AnimatedSkinManager.getInstance();
    /**
     * bobFolder is spelled "bOB", unlike the player name Bob;
     * nameFolderInAnyCaseAnimatesThatPlayer depends on that difference.
     */
    static Path gameDir, self, bobFolder;
    static int port;
    static Connection bob;
    static UUID bobId;

    @BeforeAll
    static void start() throws Exception {
        gameDir = Files.createTempDirectory("snnas");
        self = gameDir.resolve("snnas-skins/self");
        bobFolder = gameDir.resolve("snnas-skins/bOB");
        // The main, client and server entrypoints all run here, before the server or any
        // connection exists.
        FabricLoader.getInstance().launch(gameDir, "client", "server");
        MinecraftServer server = new MinecraftServer(0);
        // Passing 0 means the port must be read back from the server before anyone can connect.
        port = server.getPort();
        Thread main = new Thread(server::run);
        // Daemon, so the JVM can exit after the tests without stopping the server.
        main.setDaemon(true);
        main.start();
        Socket socket = new Socket("localhost", port);
        // Blocking reads on bob's socket give up after five seconds instead of waiting forever for
        // a payload that never comes.
        socket.setSoTimeout(5000);
        bob = new Connection(socket);
        bob.send("login", "Bob", new byte[0]);
        // The login reply's text is bob's UUID, which later tests use to send under and to compare
        // against.
        bobId = UUID.fromString(bob.read().text());
        // The client connects after bob, so bob is already a player in its level.
        mc.connect("localhost", port, "Alice");
    }

    static byte[] png(int rgb) throws IOException {
        // TYPE_INT_RGB has no alpha, so the colour written reads back unchanged.
        BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Empties dir, then writes config (unless null) and each PNG: name, colour, name, colour... */
    static void folder(Path dir, String config, Object... pngs) throws IOException {
        // Files.list throws on a folder that does not exist, so the folder is created first.
        Files.createDirectories(dir);
        try (Stream<Path> files = Files.list(dir)) {
            // Files.delete throws on a non-empty directory, so the folder must hold only files;
            // the cast lets the Stream serve a for-each loop.
            for (Path file : (Iterable<Path>) files::iterator) Files.delete(file);
        }
        if (config != null) Files.writeString(dir.resolve("config.json"), config);
        // pngs alternate name and colour: ("a.png", RED) writes a.png as one red pixel. An odd
        // count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pngs.length; i += 2) Files.write(dir.resolve((String) pngs[i]), png((Integer) pngs[i + 1]));
    }

    static void reload() {
        // The click only queues the key; the tick after it is where the reload is expected to
        // happen.
        KeyMapping.click(GLFW.GLFW_KEY_F6);
        mc.tick();
    }

    static AbstractClientPlayer player(String name) {
        // Throws NoSuchElementException, failing the test, when no player of that name is in the
        // client's level.
        return mc.level.players().stream().filter(p -> p.getGameProfile().name().equals(name)).findFirst().orElseThrow();
    }

    /** The colour of the player's body texture now, as the skin command would write it; -1 for no loaded texture. */
    static int colour(AbstractClientPlayer player) {
        DynamicTexture texture = mc.getTextureManager().getTexture(player.getSkin().body().texturePath());
        // No texture is registered under the skin's path, for example a default skin.
        if (texture == null) return -1;
        try {
            Path file = Files.createTempFile("skin", ".png");
            // uploaded() is the image the texture last uploaded; it is written to a temp PNG and
            // read back to get its pixel.
            texture.uploaded().writeToFile(file);
            // getRGB returns ARGB, and the mask drops the alpha byte.
            return ImageIO.read(file.toFile()).getRGB(0, 0) & 0xffffff;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The colour shown now, then after each of count more ticks. */
    static List<Integer> shown(AbstractClientPlayer player, int count) {
        // The list starts with the colour before any tick, so it has count + 1 entries: shown(p,
        // 5) gives six.
        List<Integer> colours = new ArrayList<>(List.of(colour(player)));
        for (int i = 0; i < count; i++) {
            mc.tick();
            colours.add(colour(player));
        }
        return colours;
    }

    static void tickUntil(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of a tick plus 10 ms, about five seconds, waiting for payloads
        // handled on other threads.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            mc.tick();
            Thread.sleep(10);
        }
        // Fails if the condition never became true in time.
        assertTrue(done.getAsBoolean());
    }

    static AnimatedSkinPayload nextPayloadToBob() {
        // Skips messages of other kinds; read returning null means the connection closed.
        for (Connection.Message message; (message = bob.read()) != null; ) {
            // Server-to-client payloads are decoded with the clientbound registry.
            if (message.kind().equals("payload")) return (AnimatedSkinPayload) PayloadTypeRegistry.clientboundPlay().decode(message.text(), message.data());
        }
        throw new AssertionError("Bob's connection closed");
    }

    static void bobSends(UUID uuid, int rgb) throws IOException {
        // A payload with a single frame of the given colour and no blink entries.
        AnimatedSkinPayload payload = new AnimatedSkinPayload(uuid, 1, List.of(png(rgb)), List.of());
        // Encoded with the serverbound registry and sent under its id string, the way a client
        // sends.
        bob.send("payload", payload.type().id().toString(), PayloadTypeRegistry.serverboundPlay().encode(payload));
    }

    static void rejoin() throws IOException {
        // A fresh connect fires the join again, so the client sends its own skin anew.
        mc.disconnect();
        mc.connect("localhost", port, "Alice");
    }

    @Test
    @Order(1)
    void firstStartWritesConfigTemplate() throws IOException {
        String config = Files.readString(self.resolve("config.json"));
        // The template written on first start has a framerate of 5 and a blink1.png entry.
        assertTrue(config.contains("\"framerate\": 5") && config.contains("\"blink1.png\""), config);
    }

    @Test
    @Order(2)
    void ownFramesInFileNameOrderWithoutBlinkFiles() throws IOException {
        // The frames are named out of order, and Blink.png is expected to be left out despite its
        // capital B.
        folder(self, "{\"framerate\": 2}", "3.png", WHITE, "1.png", RED, "2.png", GREEN, "Blink.png", BLUE);
        reload();
        // The body texture lives in the mod's own namespace.
        assertEquals("snnas", mc.player.getSkin().body().id().namespace());
        // Framerate 2 counts reload's tick, so red gets one more tick: red, then two ticks each of
        // green and white, then back to red.
        assertEquals(List.of(RED, GREEN, GREEN, WHITE, WHITE, RED), shown(mc.player, 5));
    }

    @Test
    @Order(3)
    void blinkThenAnimationResumesAtItsFrameAndTick() throws IOException {
        // With a blink every 3 ticks lasting 2, ticks 1 and 2 show red and ticks 3 and 4 show
        // blue. Tick 5 resumes red at its third tick, and tick 6 moves on to green.
        folder(self, "{\"framerate\": 3, \"blinks\": [{\"files\": [\"blink.png\"], \"minInterval\": 3, \"maxInterval\": 3, "
                + "\"minDuration\": 2, \"maxDuration\": 2}]}", "a.png", RED, "b.png", GREEN, "blink.png", BLUE);
        reload();
        assertEquals(List.of(RED, RED, BLUE, BLUE, RED, GREEN), shown(mc.player, 5));
    }

    @Test
    @Order(4)
    void nameFolderInAnyCaseAnimatesThatPlayer() throws IOException {
        folder(bobFolder, null, "a.png", GREEN);
        reload();
        assertEquals(GREEN, colour(player("Bob")));
    }

    @Test
    @Order(5)
    void ownSkinSentOnJoinAndReceivedSkinShown() throws Exception {
        // Only minInterval and maxDuration are given; the assertion below expects maxInterval 600
        // and minDuration 2 to be filled in.
        folder(self, "{\"framerate\": 4, \"blinks\": [{\"files\": [\"blink.png\"], \"minInterval\": 9, \"maxDuration\": 3}]}",
                "a.png", RED, "blink.png", BLUE);
        reload();
        // Rejoining sends the reloaded skin, which the server relays to bob.
        rejoin();
        AnimatedSkinPayload sent = nextPayloadToBob();
        assertEquals(mc.player.getUUID(), sent.uuid());
        assertEquals(4, sent.ticksPerFrame());
        assertArrayEquals(Files.readAllBytes(self.resolve("a.png")), sent.frames().get(0));
        AnimatedSkinPayload.BlinksEntryData blink = sent.blinks().get(0);
        assertArrayEquals(Files.readAllBytes(self.resolve("blink.png")), blink.frames().get(0));
        assertEquals(List.of(9, 600, 2, 3), List.of(blink.minInterval(), blink.maxInterval(), blink.minDuration(), blink.maxDuration()));
        bobSends(bobId, WHITE);
        tickUntil(() -> colour(player("Bob")) == WHITE);
        // bobFolder still holds the green frame from an earlier test, yet after this reload Bob
        // keeps the white skin he sent.
        reload();
        assertEquals(WHITE, colour(player("Bob")));
    }

    @Test
    @Order(6)
    void serverRelaysOnlyToOthersAndOnlyTheSendersOwnSkin() throws Exception {
        folder(self, null, "a.png", RED);
        reload();
        UUID forged = UUID.randomUUID();
        // Sent before the green payload on the same connection, so seeing green below implies this
        // one was handled too.
        bobSends(forged, RED);
        bobSends(bobId, GREEN);
        tickUntil(() -> colour(player("Bob")) == GREEN);
        assertNull(skins.getBodyTexture(forged));
        rejoin();
        // bob reads only the client's payload next, so neither of bob's own payloads came back to
        // him.
        assertEquals(mc.player.getUUID(), nextPayloadToBob().uuid());
    }

    @Test
    @Order(7)
    void newOrChangedFileInSkinsFolderReloads() throws Exception {
        folder(self, null, "b.png", RED);
        reload();
        for (int rgb : new int[] {GREEN, BLUE}) {
            // The sleep gives each write a modification time later than the one before.
            Thread.sleep(20);
            // a.png sorts before b.png, so it becomes the first frame shown. GREEN tests a new
            // file and BLUE a changed one.
            Files.write(self.resolve("a.png"), png(rgb));
            mc.tick();
            // The change is expected to show within two ticks.
            mc.tick();
            assertEquals(rgb, colour(mc.player));
        }
    }

    @Test
    @Order(8)
    void leavingKeepsOnlyTheOwnSkin() throws Exception {
        folder(self, null, "a.png", RED);
        folder(bobFolder, null, "a.png", GREEN);
        reload();
        UUID alice = mc.player.getUUID();
        mc.disconnect();
        // Leaving drops the skin loaded from Bob's folder but keeps the client's own.
        assertNull(skins.getBodyTexture(bobId));
        assertNotNull(skins.getBodyTexture(alice));
        mc.connect("localhost", port, "Alice");
        mc.tick();
        // After reconnecting, one tick is enough to show the kept own skin.
        assertEquals(RED, colour(mc.player));
    }

    @Test
    @Order(9)
    void stoppingFreesTexturesAndFrames() throws IOException {
        // Framerate 1 makes the next tick upload b.png, so first and second are the images of two
        // separate frames.
        folder(self, "{\"framerate\": 1}", "a.png", RED, "b.png", GREEN);
        reload();
        DynamicTexture texture = mc.getTextureManager().getTexture(mc.player.getSkin().body().texturePath());
        NativeImage first = texture.uploaded();
        mc.tick();
        NativeImage second = texture.uploaded();
        mc.stop();
        Path file = Files.createTempFile("skin", ".png");
        // NativeImage throws IllegalStateException once closed, so both throws show that stopping
        // closed both frames.
        assertThrows(IllegalStateException.class, () -> first.writeToFile(file));
        assertThrows(IllegalStateException.class, () -> second.writeToFile(file));
        assertNull(skins.getBodyTexture(mc.player.getUUID()));
    }

    @Test
    @Order(10)
    void framerateDefaultsToFiveAndIsAtLeastOne() throws IOException {
        folder(self, "{}", "a.png", RED, "b.png", GREEN);
        reload();
        // With the default of 5 ticks per frame and reload's tick counted, the switch to green
        // comes on the fourth extra tick.
        assertEquals(List.of(RED, RED, RED, RED, GREEN), shown(mc.player, 4));
        folder(self, "{\"framerate\": 0}", "a.png", RED, "b.png", GREEN);
        reload();
        // A framerate of 0 behaves like 1: green already after reload's tick, then red.
        assertEquals(List.of(GREEN, RED), shown(mc.player, 1));
    }

    @Test
    @Order(11)
    void blinkEntriesSkipMissingFilesAndDropUnreadableOnes() throws IOException {
        // The first entry keeps blink.png and skips the missing gone.png; the second entry has an
        // unreadable file and the third has only a missing one.
        folder(self, "{\"blinks\": [{\"files\": [\"gone.png\", \"blink.png\"]}, {\"files\": [\"blinkbad.png\"]}, {\"files\": [\"gone.png\"]}]}",
                "a.png", RED, "blink.png", BLUE);
        Files.writeString(self.resolve("blinkbad.png"), "not a png");
        reload();
        List<AnimatedSkinPayload.BlinksEntryData> blinks = skins.createSelfPayload().blinks();
        // Only the first entry is expected to survive, with one frame.
        assertEquals(1, blinks.size());
        assertEquals(1, blinks.get(0).frames().size());
    }

    @Test
    @Order(12)
    void unreadableFrameSkippedAndNoFramesNoSkin() throws IOException {
        folder(self, "{\"framerate\": 1}", "a.png", RED, "c.png", GREEN);
        Files.writeString(self.resolve("b.png"), "not a png");
        reload();
        // The unreadable b.png is skipped, so at one tick per frame a and c alternate: green, red,
        // green.
        assertEquals(List.of(GREEN, RED, GREEN), shown(mc.player, 2));
        folder(self, null);
        reload();
        // An empty folder yields no payload to send and no texture.
        assertNull(skins.createSelfPayload());
        assertNull(skins.getBodyTexture(mc.player.getUUID()));
    }
}
