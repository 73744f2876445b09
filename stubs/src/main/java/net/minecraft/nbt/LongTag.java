// Stand-in for Minecraft's LongTag: one long value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    private final long value;

    public LongTag(long value) {
        this.value = value;
    }

    /** valueOf */
    public static LongTag m_128882_(long value) {
        // Always a new tag, unlike the game, which reuses cached tags for small values.
        return new LongTag(value);
    }

    @Override
    public byte m_7060_() {
        return 4;
    }

    @Override
    public LongTag m_6426_() {
        return this;
    }

    @Override
    public long m_7046_() {
        return value;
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
        out.writeLong(value);
    }

    @Override
    public String toString() {
        return value + "L";
    }
}
