// Stand-in for Minecraft's DoubleTag: one double value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
    private final double value;

    public DoubleTag(double value) {
        this.value = value;
    }

    /** valueOf: both zeros give the one positive zero, as the game's shared ZERO tag */
    public static DoubleTag m_128500_(double value) {
        return new DoubleTag(value == 0.0D ? 0.0D : value);
    }

    @Override
    public byte m_7060_() {
        return 6;
    }

    @Override
    public DoubleTag m_6426_() {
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
        out.writeDouble(value);
    }

    @Override
    public String toString() {
        return value + "d";
    }
}
