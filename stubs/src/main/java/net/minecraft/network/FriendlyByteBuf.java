// Stand-in for Minecraft's FriendlyByteBuf: a Netty ByteBuf with the game's compound writes and reads
// (var-ints, strings, ids, UUIDs, enums) named as the mod calls them.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.HostWrappedByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public class FriendlyByteBuf extends HostWrappedByteBuf {
    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }

    /** writeBlockPos: the position packed into one long */
    public FriendlyByteBuf m_130064_(net.minecraft.core.BlockPos pos) {
        writeLong(pos.m_121878_());
        return this;
    }

    /** readBlockPos */
    public net.minecraft.core.BlockPos m_130135_() {
        return net.minecraft.core.BlockPos.m_122022_(readLong());
    }

    /** writeComponent: the component as JSON text (the stand-in keeps its shown text) */
    public FriendlyByteBuf m_130083_(net.minecraft.network.chat.Component component) {
        return m_130070_(new com.google.gson.JsonPrimitive(component.getString()).toString());
    }

    /** readComponent */
    public net.minecraft.network.chat.Component m_130238_() {
        return net.minecraft.network.chat.Component.Serializer.m_130701_(m_130277_());
    }

    /** writeVarInt */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    /** readVarInt */
    public int m_130242_() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) {
                throw new IllegalStateException("VarInt too big");
            }
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    /** writeVarLong */
    public FriendlyByteBuf m_130103_(long value) {
        while ((value & ~0x7FL) != 0) {
            writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte((int) value);
        return this;
    }

    /** readVarLong */
    public long m_130258_() {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) {
                throw new IllegalStateException("VarLong too big");
            }
            byte b = readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    /** writeUUID */
    public FriendlyByteBuf m_130077_(UUID id) {
        writeLong(id.getMostSignificantBits());
        writeLong(id.getLeastSignificantBits());
        return this;
    }

    /** readUUID */
    public UUID m_130259_() {
        return new UUID(readLong(), readLong());
    }

    /** writeUtf, at most maxLength chars */
    public FriendlyByteBuf m_130072_(String text, int maxLength) {
        if (text.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        m_130130_(bytes.length);
        writeBytes(bytes);
        return this;
    }

    /** writeUtf */
    public FriendlyByteBuf m_130070_(String text) {
        return m_130072_(text, 32767);
    }

    /** readUtf, at most maxLength chars */
    public String m_130136_(int maxLength) {
        int length = m_130242_();
        if (length > maxLength * 3 || length < 0) {
            throw new IllegalStateException("The received encoded string buffer length is invalid: " + length);
        }
        String text = toString(readerIndex(), length, StandardCharsets.UTF_8);
        readerIndex(readerIndex() + length);
        if (text.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        }
        return text;
    }

    /** readUtf */
    public String m_130277_() {
        return m_130136_(32767);
    }

    /** writeResourceLocation */
    public FriendlyByteBuf m_130085_(ResourceLocation id) {
        return m_130070_(id.toString());
    }

    /** readResourceLocation */
    public ResourceLocation m_130281_() {
        return new ResourceLocation(m_130136_(32767));
    }

    /** writeEnum */
    public FriendlyByteBuf m_130068_(Enum<?> value) {
        return m_130130_(value.ordinal());
    }

    /** readEnum */
    public <T extends Enum<T>> T m_130066_(Class<T> type) {
        return type.getEnumConstants()[m_130242_()];
    }

    /** writeByteArray */
    public FriendlyByteBuf m_130087_(byte[] bytes) {
        m_130130_(bytes.length);
        writeBytes(bytes);
        return this;
    }

    /** readByteArray, at most maxLength bytes */
    public byte[] m_130101_(int maxLength) {
        int length = m_130242_();
        if (length > maxLength) {
            throw new IllegalStateException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        }
        byte[] bytes = new byte[length];
        readBytes(bytes);
        return bytes;
    }
    /** writeNbt: a presence byte, then the tag in the binary NBT layout (null writes only the byte). */
    public FriendlyByteBuf m_130079_(net.minecraft.nbt.CompoundTag tag) {
        if (tag == null) {
            writeByte(0);
            return this;
        }
        writeByte(1);
        try {
            net.minecraft.nbt.NbtIo.m_128941_(tag, new io.netty.buffer.ByteBufOutputStream(this));
        } catch (java.io.IOException e) {
            throw new io.netty.handler.codec.EncoderException(e);
        }
        return this;
    }

    /** readNbt: the tag written by m_130079_, or null. */
    public net.minecraft.nbt.CompoundTag m_130260_() {
        if (readByte() == 0) {
            return null;
        }
        try {
            return net.minecraft.nbt.NbtIo.m_128928_(new io.netty.buffer.ByteBufInputStream(this));
        } catch (java.io.IOException e) {
            throw new io.netty.handler.codec.DecoderException(e);
        }
    }

    /** writeItem: whether a stack follows, then the item's registry id, the count and the stack's tag. */
    public FriendlyByteBuf m_130055_(net.minecraft.world.item.ItemStack stack) {
        if (stack.m_41619_()) {
            writeBoolean(false);
            return this;
        }
        writeBoolean(true);
        ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        m_130085_(id == null ? new ResourceLocation("minecraft", "air") : id);
        writeByte(stack.m_41613_());
        m_130079_(stack.m_41783_());
        return this;
    }

    /** readItem: the stack written by writeItem (EMPTY for an unknown item). */
    public net.minecraft.world.item.ItemStack m_130267_() {
        if (!readBoolean()) {
            return net.minecraft.world.item.ItemStack.f_41583_;
        }
        net.minecraft.world.item.Item item = net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(m_130281_());
        int count = readByte();
        net.minecraft.nbt.CompoundTag tag = m_130260_();
        if (item == null) {
            return net.minecraft.world.item.ItemStack.f_41583_;
        }
        net.minecraft.world.item.ItemStack stack = new net.minecraft.world.item.ItemStack(item, count);
        stack.m_41751_(tag);
        return stack;
    }

    /** writeNullable: a presence flag, then the value through the writer when it is there. */
    public <T> void m_236821_(T value, java.util.function.BiConsumer<FriendlyByteBuf, T> writer) {
        if (value != null) {
            writeBoolean(true);
            writer.accept(this, value);
        } else {
            writeBoolean(false);
        }
    }

    /** readNullable: the value written by writeNullable (null when absent). */
    public <T> T m_236868_(java.util.function.Function<FriendlyByteBuf, T> reader) {
        return readBoolean() ? reader.apply(this) : null;
    }

    /** writeMap: the entry count, then each key and value through the writers. */
    public <K, V> void m_236831_(java.util.Map<K, V> map, java.util.function.BiConsumer<FriendlyByteBuf, K> keyWriter,
            java.util.function.BiConsumer<FriendlyByteBuf, V> valueWriter) {
        m_130130_(map.size());
        map.forEach((key, value) -> {
            keyWriter.accept(this, key);
            valueWriter.accept(this, value);
        });
    }

    /** readMap: the map written by writeMap, into a map made by the factory for its size. */
    public <K, V, M extends java.util.Map<K, V>> M m_236841_(java.util.function.IntFunction<M> factory,
            java.util.function.Function<FriendlyByteBuf, K> keyReader, java.util.function.Function<FriendlyByteBuf, V> valueReader) {
        int size = m_130242_();
        M map = factory.apply(size);
        for (int i = 0; i < size; i++) {
            K key = keyReader.apply(this);
            V value = valueReader.apply(this);
            map.put(key, value);
        }
        return map;
    }

    /** limitValue: wraps a size-taking factory so that a size over max fails instead of allocating. */
    public static <T> java.util.function.IntFunction<T> m_182695_(java.util.function.IntFunction<T> factory, int max) {
        return size -> {
            if (size > max) {
                throw new io.netty.handler.codec.DecoderException("Value " + size + " is larger than limit " + max);
            }
            return factory.apply(size);
        };
    }

    /** writeVarInt (readable name) */
    public FriendlyByteBuf writeVarInt(int value) {
        return m_130130_(value);
    }

    /** readVarInt (readable name) */
    public int readVarInt() {
        return m_130242_();
    }

    /** writeUUID (readable name) */
    public FriendlyByteBuf writeUUID(UUID id) {
        return m_130077_(id);
    }

    /** readUUID (readable name) */
    public UUID readUUID() {
        return m_130259_();
    }

    /** writeUtf(text, maxLength) (readable name of m_130072_) */
    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        return m_130072_(text, maxLength);
    }
}
