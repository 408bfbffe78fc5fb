// Stand-in for Fabric API, not its code: the codec of each payload id, one registry for each direction.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry SERVERBOUND = new PayloadTypeRegistry();
    private static final PayloadTypeRegistry CLIENTBOUND = new PayloadTypeRegistry();

    private final Map<String, StreamCodec<FriendlyByteBuf, CustomPacketPayload>> codecs = new ConcurrentHashMap<>();

    public static PayloadTypeRegistry serverboundPlay() {
        return SERVERBOUND;
    }

    public static PayloadTypeRegistry clientboundPlay() {
        return CLIENTBOUND;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec) {
        // Overwrites a codec already registered for the id, where Fabric API throws
        // IllegalArgumentException.
        codecs.put(type.id().toString(), (StreamCodec) codec);
    }

    /** The host's side: a payload's bytes, as its registered codec writes them. */
    public byte[] encode(CustomPacketPayload payload) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        codecs.get(payload.type().id().toString()).encode(buf, payload);
        return buf.toByteArray();
    }

    public CustomPacketPayload decode(String id, byte[] bytes) {
        return codecs.get(id).decode(new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes)));
    }
}
