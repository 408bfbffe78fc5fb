// Stand-in for Minecraft's FriendlyByteBuf, not its code: the byte work is Netty's.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public void writeUUID(UUID uuid) {
        source.writeLong(uuid.getMostSignificantBits());
        source.writeLong(uuid.getLeastSignificantBits());
    }

    public UUID readUUID() {
        return new UUID(source.readLong(), source.readLong());
    }

    public void writeInt(int value) {
        source.writeInt(value);
    }

    public int readInt() {
        return source.readInt();
    }

    public int readableBytes() {
        return source.readableBytes();
    }

    public void writeBytes(byte[] bytes) {
        source.writeBytes(bytes);
    }

    public void readBytes(byte[] bytes) {
        source.readBytes(bytes);
    }

    public <T> void writeCollection(Collection<T> items, BiConsumer<FriendlyByteBuf, T> writer) {
        // The count here is a fixed 4-byte int, read back the same way in readList, where the
        // game's FriendlyByteBuf uses a VarInt for both.
        writeInt(items.size());
        for (T item : items) writer.accept(this, item);
    }

    public <T> List<T> readList(Function<FriendlyByteBuf, T> reader) {
        int count = readInt();
        List<T> items = new ArrayList<>();
        for (int i = 0; i < count; i++) items.add(reader.apply(this));
        return items;
    }

    public byte[] toByteArray() {
        return ByteBufUtil.getBytes(source);
    }
}
