/*
 * Replaces the skin a client player reports. After getSkin returns, it asks the skin manager for
 * an animated body texture by the player's UUID. If one exists, it returns a copy of the skin with
 * only the body texture replaced, keeping the cape, elytra, model and secure flag.
 */
package com.prilafen.snnas.mixin;

import com.prilafen.snnas.AnimatedSkinManager;
import com.prilafen.snnas.AnimatedSkinsMod;

import java.util.UUID;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.ClientAsset;
import net.minecraft.world.entity.player.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractClientPlayer.class)
public class AbstractClientPlayerMixin {

    @Inject(method = "getSkin", at = @At("RETURN"), cancellable = true)
    private void onGetSkin(CallbackInfoReturnable<PlayerSkin> cir) {
        try {
            AbstractClientPlayer player = (AbstractClientPlayer) (Object) this;
            UUID uuid = player.getUUID();

            if (uuid == null) return;

            ClientAsset.Texture animatedBody = AnimatedSkinManager.getInstance().getBodyTexture(uuid);

            // A null result means no animated skin is known for this player, and the vanilla skin
            // is returned unchanged.
            if (animatedBody != null) {
                PlayerSkin original = cir.getReturnValue();
                PlayerSkin modified = new PlayerSkin(
                    animatedBody,
                    original.cape(),
                    original.elytra(),
                    original.model(),
                    original.secure()
                );
                cir.setReturnValue(modified);
            }
        } catch (Exception e) {
            AnimatedSkinsMod.LOGGER.error("snnas mixin error", e);
        }
    }
}
