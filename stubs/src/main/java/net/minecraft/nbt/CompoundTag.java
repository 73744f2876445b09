// Stand-in for Minecraft's CompoundTag: named tags in a map, with typed getters and putters.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Keeps named tags with typed getters that fall back to zero, empty or new values when a key is
 * missing or holds another type. Unlike the game, whose map is a HashMap, this stub writes and
 * prints entries in insertion order, while the game's text form sorts the keys. The size method
 * here sums serialized bytes, where the game's returns a memory estimate with fixed per-entry
 * overheads.
 */
public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {
    }

    private <T extends Tag> T typed(String key, Class<T> type) {
        Tag tag = tags.get(key);
        return type.isInstance(tag) ? type.cast(tag) : null;
    }

    private NumericTag number(String key) {
        return typed(key, NumericTag.class);
    }

    /** getAllKeys */
    public Set<String> m_128431_() {
        return tags.keySet();
    }

    /** size */
    public int m_128440_() {
        return tags.size();
    }

    /** isEmpty */
    public boolean m_128456_() {
        return tags.isEmpty();
    }

    /** put: stores the tag under key, returns the one it replaced (or null). */
    public Tag m_128365_(String key, Tag tag) {
        if (tag == null) {
            throw new NullPointerException("Invalid null NBT value with key " + key);
        }
        return tags.put(key, tag);
    }

    /** get: the raw tag under key, or null. */
    public Tag m_128423_(String key) {
        return tags.get(key);
    }

    /** contains */
    public boolean m_128441_(String key) {
        return tags.containsKey(key);
    }

    /** contains, with a type id (TAG_ANY_NUMERIC matches any number type). */
    public boolean m_128425_(String key, int type) {
        Tag tag = tags.get(key);
        if (tag == null) {
            return false;
        }
        int id = tag.m_7060_();
        if (id == type) {
            return true;
        }
        return type == TAG_ANY_NUMERIC && id >= TAG_BYTE && id <= TAG_DOUBLE;
    }

    /** remove */
    public void m_128473_(String key) {
        tags.remove(key);
    }

    /** putByte */
    public void m_128344_(String key, byte value) {
        tags.put(key, new ByteTag(value));
    }

    /** putShort */
    public void m_128376_(String key, short value) {
        tags.put(key, new ShortTag(value));
    }

    /** putInt */
    public void m_128405_(String key, int value) {
        tags.put(key, new IntTag(value));
    }

    /** putLong */
    public void m_128356_(String key, long value) {
        tags.put(key, new LongTag(value));
    }

    /** putFloat */
    public void m_128350_(String key, float value) {
        tags.put(key, new FloatTag(value));
    }

    /** putDouble */
    public void m_128347_(String key, double value) {
        tags.put(key, DoubleTag.m_128500_(value));
    }

    /** putString */
    public void m_128359_(String key, String value) {
        tags.put(key, StringTag.m_129297_(value));
    }

    /** putBoolean: stored as a byte 1/0. */
    public void m_128379_(String key, boolean value) {
        tags.put(key, new ByteTag((byte) (value ? 1 : 0)));
    }

    /** putByteArray */
    public void m_128382_(String key, byte[] value) {
        tags.put(key, new ByteArrayTag(value));
    }

    /** putIntArray */
    public void m_128385_(String key, int[] value) {
        tags.put(key, new IntArrayTag(value));
    }

    /** putIntArray, from a list */
    public void m_128408_(String key, List<Integer> value) {
        int[] array = new int[value.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = value.get(i);
        }
        m_128385_(key, array);
    }

    /** putLongArray */
    public void m_128388_(String key, long[] value) {
        tags.put(key, new LongArrayTag(value));
    }

    /** putLongArray, from a list */
    public void m_128428_(String key, List<Long> value) {
        long[] array = new long[value.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = value.get(i);
        }
        m_128388_(key, array);
    }

    /** putUUID: stored as an int array of four. */
    public void m_128362_(String key, UUID value) {
        tags.put(key, NbtUtils.m_129226_(value));
    }

    /** hasUUID */
    public boolean m_128403_(String key) {
        IntArrayTag tag = typed(key, IntArrayTag.class);
        return tag != null && tag.values().length == 4;
    }

    /** getUUID */
    public UUID m_128342_(String key) {
        return NbtUtils.m_129233_(tags.get(key));
    }

    /** getByte */
    public byte m_128445_(String key) {
        NumericTag n = number(key);
        return n == null ? 0 : (byte) n.m_7046_();
    }

    /** getInt */
    public int m_128451_(String key) {
        NumericTag n = number(key);
        return n == null ? 0 : (int) n.m_7046_();
    }

    /** getLong */
    public long m_128454_(String key) {
        NumericTag n = number(key);
        return n == null ? 0L : n.m_7046_();
    }

    /** getFloat */
    public float m_128457_(String key) {
        NumericTag n = number(key);
        return n == null ? 0.0F : n.m_7057_();
    }

    /** getDouble */
    public double m_128459_(String key) {
        NumericTag n = number(key);
        return n == null ? 0.0D : n.m_7061_();
    }

    /** getBoolean: a non-zero byte. */
    public boolean m_128471_(String key) {
        return m_128445_(key) != 0;
    }

    /** getString: "" when absent or not a string. */
    public String m_128461_(String key) {
        StringTag tag = typed(key, StringTag.class);
        return tag == null ? "" : tag.m_7916_();
    }

    /** getByteArray */
    public byte[] m_128463_(String key) {
        ByteArrayTag tag = typed(key, ByteArrayTag.class);
        return tag == null ? new byte[0] : tag.values();
    }

    /** getIntArray */
    public int[] m_128465_(String key) {
        IntArrayTag tag = typed(key, IntArrayTag.class);
        return tag == null ? new int[0] : tag.values();
    }

    /** getLongArray */
    public long[] m_128467_(String key) {
        LongArrayTag tag = typed(key, LongArrayTag.class);
        return tag == null ? new long[0] : tag.values();
    }

    /** getCompound: the stored compound, or a new empty one (not stored) when absent. */
    public CompoundTag m_128469_(String key) {
        CompoundTag tag = typed(key, CompoundTag.class);
        return tag == null ? new CompoundTag() : tag;
    }

    /** getList: the stored list when its elements have the given type (or it is empty), else a new empty list. */
    public ListTag m_128437_(String key, int type) {
        ListTag tag = typed(key, ListTag.class);
        if (tag == null || (!tag.isEmpty() && tag.m_7264_() != type)) {
            return new ListTag();
        }
        return tag;
    }

    /** merge: copies every entry of other into this one, merging nested compounds; returns this. */
    public CompoundTag m_128391_(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            Tag value = e.getValue();
            if (value instanceof CompoundTag sub && tags.get(e.getKey()) instanceof CompoundTag mine) {
                mine.m_128391_(sub);
            } else {
                tags.put(e.getKey(), value.m_6426_());
            }
        }
        return this;
    }

    /** TYPE: the tag type of compounds. */
    public static final TagType<CompoundTag> f_128326_ = TagTypes.typed(TAG_COMPOUND);

    // Readable names (newer part files call these); each delegates to the SRG member above.
    public boolean isEmpty() { return m_128456_(); }
    public Tag put(String key, Tag tag) { return m_128365_(key, tag); }
    public Tag get(String key) { return m_128423_(key); }
    public boolean contains(String key) { return m_128441_(key); }
    public boolean contains(String key, int type) { return m_128425_(key, type); }
    public void remove(String key) { m_128473_(key); }
    public void putInt(String key, int value) { m_128405_(key, value); }
    public void putLong(String key, long value) { m_128356_(key, value); }
    public void putFloat(String key, float value) { m_128350_(key, value); }
    public void putDouble(String key, double value) { m_128347_(key, value); }
    public void putString(String key, String value) { m_128359_(key, value); }
    public void putBoolean(String key, boolean value) { m_128379_(key, value); }
    public void putUUID(String key, UUID value) { m_128362_(key, value); }
    public boolean hasUUID(String key) { return m_128403_(key); }
    public UUID getUUID(String key) { return m_128342_(key); }
    public int getInt(String key) { return m_128451_(key); }
    public long getLong(String key) { return m_128454_(key); }
    public float getFloat(String key) { return m_128457_(key); }
    public double getDouble(String key) { return m_128459_(key); }
    public boolean getBoolean(String key) { return m_128471_(key); }
    public String getString(String key) { return m_128461_(key); }
    public CompoundTag getCompound(String key) { return m_128469_(key); }
    public ListTag getList(String key, int type) { return m_128437_(key, type); }
    public CompoundTag copy() { return m_6426_(); }
    public CompoundTag merge(CompoundTag other) { return m_128391_(other); }

    @Override
    public byte m_7060_() {
        return TAG_COMPOUND;
    }

    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            copy.tags.put(e.getKey(), e.getValue().m_6426_());
        }
        return copy;
    }

    @Override
    public String m_7916_() {
        return toString();
    }

    @Override
    public void writePayload(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().m_7060_());
            out.writeUTF(e.getKey());
            e.getValue().writePayload(out);
        }
        out.writeByte(TAG_END);
    }

    /** sizeInBytes: each entry's type byte, key and payload and the end byte, summed from the entries' own sizes. */
    @Override
    public int m_263179_() {
        int bytes = 1;
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            bytes += 1 + StringTag.m_129297_(e.getKey()).m_263179_() + e.getValue().m_263179_();
        }
        return bytes;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag c && c.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (!first) {
                sb.append(',');
            }
            first = false;
            String key = e.getKey();
            sb.append(key.matches("[A-Za-z0-9._+-]+") ? key : StringTag.m_129297_(key).toString());
            sb.append(':').append(e.getValue());
        }
        return sb.append('}').toString();
    }
}
