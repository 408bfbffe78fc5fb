package com.prilafen.snnas.server;

import com.prilafen.snnas.network.AnimatedSkinPayload;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-side component of Animated Skins.
 *
 * Registers the server-bound AnimatedSkinPayload packet receiver.
 * When a player sends their animated skin frames to the server,
 * this class forwards that packet to ALL other connected players
 * so they can render that player's animated skin.
 *
 * This is the "relay" — it doesn't decode or process frames,
 * it just forwards the received payload to other clients.
 */
public class AnimatedSkinsServer implements DedicatedServerModInitializer {

    /**
     * Logger name is fixed, so it appears as snnas-server rather than the class name in log
     * output.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("snnas-server");

    @Override
    public void onInitializeServer() {
        // ── Packet receiver ───────────────────────────────────────────────
        // Fabric API calls this lambda whenever any client sends an
        // AnimatedSkinPayload packet to the server.
        ServerPlayNetworking.registerGlobalReceiver(
            AnimatedSkinPayload.TYPE,
            (payload, context) -> {
                // A player may only publish frames for their own skin.
                if (!context.player().getUUID().equals(payload.uuid())) {
                    // The sender's connection stays open; only this packet is dropped, so a
                    // mismatched UUID never reaches other clients.
                    LOGGER.warn("Ignoring animated skin from {} carrying UUID {}",
                        context.player().getUUID(), payload.uuid());
                    // Returning here skips the main-thread hop entirely, so rejected packets cost
                    // no server tick work.
                    return;
                }

                // Switch from network thread to the main server thread —
                // all game object interaction (finding players, sending
                // packets) happens on the main thread.
                context.server().execute(() -> {

                    // Forward the payload to every player EXCEPT the one
                    // whose UUID the payload carries.
                    context.server().getPlayerList().getPlayers().stream()
                        .filter(p -> !p.getUUID().equals(payload.uuid()))
                        .forEach(otherPlayer ->
                            ServerPlayNetworking.send(otherPlayer, payload));

                    // The count is taken after the sends and assumes the sender is still online;
                    // if they have left, it is one less than the number of players actually sent
                    // to, and with only the sender online it is zero, so nothing is logged.
                    int count = context.server().getPlayerList().getPlayers().size() - 1;
                    if (count > 0) {
                        LOGGER.info("Forwarded animated skin for {} to {} other player(s)",
                            payload.uuid(), count);
                    }
                });
            }
        );

        LOGGER.info("snnas server component initialized");
    }
}
