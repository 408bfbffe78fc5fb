// Stand-in for Fabric API, not its code.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPlayNetworking {
    private static final Map<String, PlayPayloadHandler<CustomPacketPayload>> HANDLERS = new ConcurrentHashMap<>();

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(Minecraft client) {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        // Replaces any earlier handler for the id; Fabric API keeps the first and returns false.
        HANDLERS.put(type.id().toString(), (PlayPayloadHandler) handler);
    }

    public static void send(CustomPacketPayload payload) {
        Minecraft.getInstance().getConnection().send(payload);
    }

    /** The host's side: a payload that came in from the server, on the connection's thread. */
    public static void receive(String id, byte[] bytes) {
        PlayPayloadHandler<CustomPacketPayload> handler = HANDLERS.get(id);
        // The handler runs on this thread; Fabric API runs play handlers on the client thread.
        if (handler != null) handler.receive(PayloadTypeRegistry.clientboundPlay().decode(id, bytes), new Context(Minecraft.getInstance()));
    }
}
