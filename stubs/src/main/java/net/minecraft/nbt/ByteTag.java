// Stand-in for Minecraft's ByteTag: one byte value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    private final byte value;

    /**
     * Public here; in the game it is private and valueOf hands out cached tags.
     */
    public ByteTag(byte value) {
        this.value = value;
    }

    @Override
    public byte m_7060_() {
        return 1;
    }

    @Override
    public ByteTag m_6426_() {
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
        out.writeByte(value);
    }

    @Override
    public String toString() {
        return value + "b";
    }
}
