// Stand-in for Minecraft's FloatTag: one float value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    private final float value;

    /**
     * Public here; in the game it is private and valueOf shares one zero tag.
     */
    public FloatTag(float value) {
        this.value = value;
    }

    @Override
    public byte m_7060_() {
        return 5;
    }

    @Override
    public FloatTag m_6426_() {
        return this;
    }

    @Override
    public long m_7046_() {
        return (long) value;
    }

    @Override
    public float m_7057_() {
        return value;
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
        out.writeFloat(value);
    }

    @Override
    public String toString() {
        return value + "f";
    }
}
