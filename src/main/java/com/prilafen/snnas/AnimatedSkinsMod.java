/*
 * Wires the client side of animated skins into Fabric. It registers an F6 reload key in its own
 * category and loads the skin manager once at startup. It then hooks events so that incoming skin
 * packets, joining, disconnecting, each tick and shutdown all go to the manager singleton. The
 * tick hook checks the key before ticking, so a requested reload is scheduled ahead of that tick's
 * manager work.
 */
package com.prilafen.snnas;

import com.mojang.blaze3d.platform.InputConstants;
import com.prilafen.snnas.network.AnimatedSkinPayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnimatedSkinsMod implements ClientModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("snnas");

    @Override
    public void onInitializeClient() {

        KeyMapping.Category snnasCategory = KeyMapping.Category.register(
            Identifier.fromNamespaceAndPath("snnas", "snnas")
        );

        KeyMapping reloadKey = KeyBindingHelper.registerKeyBinding(new KeyMapping(
            "key.snnas.reload",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_F6,
            snnasCategory
        ));

        AnimatedSkinManager.getInstance().load();

        ClientPlayNetworking.registerGlobalReceiver(
            AnimatedSkinPayload.TYPE,
            (payload, context) -> {
                // Defers the manager update through the client's task queue so that it runs on the
                // client thread.
                context.client().execute(() ->
                    AnimatedSkinManager.getInstance().receiveNetworkData(
                        payload.uuid(),
                        payload.ticksPerFrame(),
                        payload.frames(),
                        payload.blinks()
                    )
                );
            }
        );

        ClientPlayConnectionEvents.JOIN.register((handler, packetSender, client) -> {
            AnimatedSkinPayload payload = AnimatedSkinManager.getInstance().createSelfPayload();
            // createSelfPayload may return null, and then nothing is sent on join.
            if (payload != null) {
                ClientPlayNetworking.send(payload);
                LOGGER.info("Sent self animated skin to server");
            }
        });

        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            AnimatedSkinManager.getInstance().clearNetworkData();
        });

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // consumeClick reports one queued press per call, so each press of F6 schedules a
            // single reload.
            if (reloadKey.consumeClick()) {
                AnimatedSkinManager.getInstance().scheduleReload();
                LOGGER.info("Reloading skins...");
            }
            AnimatedSkinManager.getInstance().tick();
        });

        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            // Manager shutdown is tied to the client stopping, the last lifecycle event hooked
            // here.
            AnimatedSkinManager.getInstance().close();
        });
    }
}
