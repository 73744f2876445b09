// Stand-in for Minecraft's Weight: a non-negative weight for random picks.
package net.minecraft.util.random;

public final class Weight {
    private final int value;

    private Weight(int value) {
        this.value = value;
    }

    /** of */
    public static Weight m_146282_(int value) {
        if (value < 0) throw new IllegalArgumentException("Weight should be >= 0");
        return new Weight(value);
    }

    /** asInt (readable name) */
    public int asInt() {
        return value;
    }
}
