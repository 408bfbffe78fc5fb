// Stand-in for Minecraft's ClientPacketListener, not its code: the listed players and the client's side of the connection.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class ClientPacketListener implements PacketSender {
    private final Minecraft minecraft;
    private final Connection connection;
    private final Map<UUID, PlayerInfo> listed = new LinkedHashMap<>();

    public ClientPacketListener(Minecraft minecraft, Connection connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    public Collection<PlayerInfo> getListedOnlinePlayers() {
        return listed.values();
    }

    public void send(CustomPacketPayload payload) {
        connection.send("payload", payload.type().id().toString(), PayloadTypeRegistry.serverboundPlay().encode(payload));
    }

    /** The server's list of online players: the listed players, and a player in the level for each. */
    public void handlePlayers(String list) {
        if (minecraft.getConnection() != this) return;
        // The whole list is replaced at once, unlike the game, which adds and removes entries by
        // separate update packets.
        listed.clear();
        minecraft.level.players().clear();
        minecraft.level.players().add(minecraft.player);
        for (String line : list.split("\n")) {
            String[] fields = line.split(" ", 2);
            GameProfile profile = new GameProfile(UUID.fromString(fields[0]), fields[1]);
            listed.put(profile.id(), new PlayerInfo(profile));
            if (!profile.id().equals(minecraft.player.getUUID())) minecraft.level.players().add(new AbstractClientPlayer(profile));
        }
    }

    /** Reads what the server sends, on the connection's own thread, until it is closed. */
    public void listen() {
        for (Connection.Message message; (message = connection.read()) != null; ) {
            String text = message.text();
            if (message.kind().equals("players")) minecraft.execute(() -> handlePlayers(text));
            if (message.kind().equals("payload")) ClientPlayNetworking.receive(text, message.data());
        }
    }

    public void close() {
        connection.close();
    }
}
