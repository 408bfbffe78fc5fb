// Stand-in for Minecraft's PlayerList, not its code: every join and leave sends each player the list of online players.
package net.minecraft.server.players;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public void add(ServerPlayer player) {
        players.add(player);
        // Printed to standard output only; the game also broadcasts the message to every player.
        System.out.println(player.getGameProfile().name() + " joined the game");
        sendPlayers();
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
        System.out.println(player.getGameProfile().name() + " left the game");
        sendPlayers();
    }

    private void sendPlayers() {
        String list = players.stream().map(p -> p.getUUID() + " " + p.getGameProfile().name()).collect(Collectors.joining("\n"));
        players.forEach(p -> p.connection.send("players", list, new byte[0]));
    }
}
