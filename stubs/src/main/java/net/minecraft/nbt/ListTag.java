// Stand-in for Minecraft's ListTag: an ordered list of tags that all share one type id.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps tags that share one type id, which the first added element sets and which is cleared when
 * the list empties. Its size method counts five header bytes plus the elements, where the game's
 * returns a memory estimate with fixed and per-element overheads.
 */
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type = TAG_END;

    public ListTag() {
    }

    /** getElementType: the type id of the elements (TAG_END while empty and untyped). */
    public int m_7264_() {
        return type;
    }

    private boolean accepts(Tag tag) {
        if (tag == null || tag.m_7060_() == TAG_END) {
            return false;
        }
        if (type == TAG_END) {
            type = tag.m_7060_();
            return true;
        }
        return type == tag.m_7060_();
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Tag set(int index, Tag tag) {
        if (!accepts(tag)) {
            throw new UnsupportedOperationException("Trying to add tag of type " + (tag == null ? -1 : tag.m_7060_()) + " to list of " + type);
        }
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        if (!accepts(tag)) {
            throw new UnsupportedOperationException("Trying to add tag of type " + (tag == null ? -1 : tag.m_7060_()) + " to list of " + type);
        }
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        Tag old = list.remove(index);
        if (list.isEmpty()) {
            type = TAG_END;
        }
        return old;
    }

    @Override
    public void clear() {
        list.clear();
        type = TAG_END;
    }

    /** getCompound: the element at index if it is a compound, else an empty compound. */
    public CompoundTag m_128728_(int index) {
        if (index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag c) {
            return c;
        }
        return new CompoundTag();
    }

    /** getList: the element at index if it is a list, else an empty list. */
    public ListTag m_128744_(int index) {
        if (index >= 0 && index < list.size() && list.get(index) instanceof ListTag l) {
            return l;
        }
        return new ListTag();
    }

    /** getInt */
    public int m_128763_(int index) {
        if (index >= 0 && index < list.size() && list.get(index) instanceof IntTag t) {
            return (int) t.m_7046_();
        }
        return 0;
    }

    /** getIntArray */
    public int[] m_128767_(int index) {
        if (index >= 0 && index < list.size() && list.get(index) instanceof IntArrayTag t) {
            return t.values();
        }
        return new int[0];
    }

    /** getDouble */
    public double m_128772_(int index) {
        if (index >= 0 && index < list.size() && list.get(index) instanceof DoubleTag t) {
            return t.m_7061_();
        }
        return 0.0D;
    }

    /** getString: the element at index as text ("" when out of range). */
    public String m_128778_(int index) {
        if (index < 0 || index >= list.size()) {
            return "";
        }
        Tag tag = list.get(index);
        return tag.m_7060_() == TAG_STRING ? tag.m_7916_() : tag.toString();
    }

    /** getCompound (readable name of m_128728_). */
    public CompoundTag getCompound(int index) {
        return m_128728_(index);
    }

    @Override
    public byte m_7060_() {
        return TAG_LIST;
    }

    @Override
    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag tag : list) {
            copy.add(tag.m_6426_());
        }
        copy.type = type;
        return copy;
    }

    @Override
    public String m_7916_() {
        return toString();
    }

    @Override
    public void writePayload(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? TAG_END : type);
        out.writeInt(list.size());
        for (Tag tag : list) {
            tag.writePayload(out);
        }
    }

    /** sizeInBytes: the element type byte, the count and the elements' own sizes. */
    @Override
    public int m_263179_() {
        int bytes = 5;
        for (Tag tag : list) {
            bytes += tag.m_263179_();
        }
        return bytes;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ListTag l && l.list.equals(list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(list.get(i));
        }
        return sb.append(']').toString();
    }

    /** copy (readable name of m_6426_) */
    @Override
    public ListTag copy() {
        return m_6426_();
    }
}
