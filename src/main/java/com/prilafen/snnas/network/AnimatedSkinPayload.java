/*
 * Defines the custom packet that carries one player's animated skin: the UUID, frame timing, each
 * main frame as raw bytes, and each blink entry with its frame bytes and tick ranges. encode and
 * decode mirror each other field by field, so a change to one must be made in the other. Each byte
 * array is written as an int length followed by the bytes. decode checks every length against the
 * bytes still left before it allocates.
 */
package com.prilafen.snnas.network;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record AnimatedSkinPayload(UUID uuid, int ticksPerFrame, List<byte[]> frames, List<BlinksEntryData> blinks) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<AnimatedSkinPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("snnas", "animated_skin"));

    public static final StreamCodec<FriendlyByteBuf, AnimatedSkinPayload> CODEC =
            StreamCodec.of(AnimatedSkinPayload::encode, AnimatedSkinPayload::decode);

    private static void encode(FriendlyByteBuf buf, AnimatedSkinPayload payload) {
        buf.writeUUID(payload.uuid());
        buf.writeInt(payload.ticksPerFrame());
        // writeCollection prefixes the element count as a VarInt, which readList reads back in
        // decode.
        buf.writeCollection(payload.frames(), (b, frame) -> {
            b.writeInt(frame.length);
            b.writeBytes(frame);
        });
        buf.writeCollection(payload.blinks(), (b, entry) -> {
            b.writeCollection(entry.frames(), (b2, frame) -> {
                b2.writeInt(frame.length);
                b2.writeBytes(frame);
            });
            b.writeInt(entry.minInterval());
            b.writeInt(entry.maxInterval());
            b.writeInt(entry.minDuration());
            b.writeInt(entry.maxDuration());
        });
    }

    private static AnimatedSkinPayload decode(FriendlyByteBuf buf) {
        UUID uuid = buf.readUUID();
        int ticksPerFrame = buf.readInt();
        List<byte[]> frames = buf.readList(b -> {
            int len = b.readInt();
            // Rejecting negative or oversized lengths keeps a bad length from allocating a huge
            // array. For example, a length of 1000 with only 200 bytes left throws here.
            if (len < 0 || len > b.readableBytes()) throw new IndexOutOfBoundsException("Frame length " + len + " exceeds the packet");
            byte[] data = new byte[len];
            b.readBytes(data);
            return data;
        });
        List<BlinksEntryData> blinks = buf.readList(b -> {
            List<byte[]> blinkFrames = b.readList(b2 -> {
                int len = b2.readInt();
                if (len < 0 || len > b2.readableBytes()) throw new IndexOutOfBoundsException("Blink frame length " + len + " exceeds the packet");
                byte[] data = new byte[len];
                b2.readBytes(data);
                return data;
            });
            // The four range ints follow the frame list, in the same order that encode wrote them.
            int minInterval = b.readInt();
            int maxInterval = b.readInt();
            int minDuration = b.readInt();
            int maxDuration = b.readInt();
            return new BlinksEntryData(blinkFrames, minInterval, maxInterval, minDuration, maxDuration);
        });
        return new AnimatedSkinPayload(uuid, ticksPerFrame, frames, blinks);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Network form of a blink entry. Its frames stay as raw bytes, unlike BlinksData.BlinkEntry,
     * which also holds the images.
     */
    public record BlinksEntryData(List<byte[]> frames, int minInterval, int maxInterval, int minDuration, int maxDuration) {
    }
}
