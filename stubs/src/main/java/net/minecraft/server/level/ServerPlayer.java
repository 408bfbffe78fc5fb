// Stand-in for Minecraft's ServerPlayer, not its code.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.Connection;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    /**
     * A raw Connection here, where the game's field holds its packet listener.
     */
    public final Connection connection;

    public ServerPlayer(GameProfile profile, Connection connection) {
        super(profile);
        this.connection = connection;
    }
}
