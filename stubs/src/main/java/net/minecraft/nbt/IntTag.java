// Stand-in for Minecraft's IntTag: one int value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    /** TYPE: the tag type of IntTag. */
    public static final TagType<IntTag> f_128670_ = TagTypes.typed(Tag.TAG_INT);

    private final int value;

    /**
     * Public here; in the game it is private and valueOf hands out cached tags.
     */
    public IntTag(int value) {
        this.value = value;
    }

    @Override
    public byte m_7060_() {
        return 3;
    }

    @Override
    public IntTag m_6426_() {
        return this;
    }

    @Override
    public long m_7046_() {
        return (long) value;
    }

    @Override
    public float m_7057_() {
        return (float) value;
    }

    @Override
    public double m_7061_() {
        return value;
    }

    @Override
    Number number() {
        return value;
    }

    @Override
    public void writePayload(DataOutput out) throws IOException {
        out.writeInt(value);
    }

    @Override
    public String toString() {
        return value + "";
    }
}
