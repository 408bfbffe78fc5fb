// Stand-in for Fabric API, not its code.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<String, PlayPayloadHandler<CustomPacketPayload>> HANDLERS = new ConcurrentHashMap<>();

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(MinecraftServer server, ServerPlayer player) {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        // Replaces any earlier handler for the id; Fabric API keeps the first and returns false.
        HANDLERS.put(type.id().toString(), (PlayPayloadHandler) handler);
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        player.connection.send("payload", payload.type().id().toString(), PayloadTypeRegistry.clientboundPlay().encode(payload));
    }

    /** The host's side: a payload that came in on a player's connection, on that connection's thread. */
    public static void receive(MinecraftServer server, ServerPlayer player, String id, byte[] bytes) {
        PlayPayloadHandler<CustomPacketPayload> handler = HANDLERS.get(id);
        // The handler runs on this thread; Fabric API runs play handlers on the server thread.
        if (handler != null) handler.receive(PayloadTypeRegistry.serverboundPlay().decode(id, bytes), new Context(server, player));
    }
}
