/*
 * Registers the animated skin payload type with its codec for both serverbound and clientbound
 * play traffic, so it can be both sent and received.
 */
package com.prilafen.snnas;

import com.prilafen.snnas.network.AnimatedSkinPayload;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

public class AnimatedSkinsCommon implements ModInitializer {
    @Override
    public void onInitialize() {
        PayloadTypeRegistry.serverboundPlay().register(AnimatedSkinPayload.TYPE, AnimatedSkinPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(AnimatedSkinPayload.TYPE, AnimatedSkinPayload.CODEC);
    }
}
