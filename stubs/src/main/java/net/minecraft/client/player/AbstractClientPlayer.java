// Stand-in for Minecraft's AbstractClientPlayer, not its code: every player wears the default skin.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerSkin;

public class AbstractClientPlayer extends Player {
    private static final ClientAsset.Texture DEFAULT_BODY = new ClientAsset.ResourceTexture(
            Identifier.fromNamespaceAndPath("minecraft", "entity/player/wide/steve"),
            Identifier.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png"));

    public AbstractClientPlayer(GameProfile profile) {
        super(profile);
    }

    public PlayerSkin getSkin() {
        // Same skin for any profile; the game takes it from the player's info or UUID.
        return new PlayerSkin(DEFAULT_BODY, null, null, PlayerSkin.Model.WIDE, false);
    }
}
