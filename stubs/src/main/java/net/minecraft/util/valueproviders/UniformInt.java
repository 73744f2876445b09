// Stand-in for Minecraft's UniformInt: a whole number drawn evenly from min to max (both included).
package net.minecraft.util.valueproviders;

public class UniformInt extends IntProvider {
    private final int min;
    private final int max;

    private UniformInt(int min, int max) {
        this.min = min;
        this.max = max;
    }

    /** of */
    public static UniformInt m_146622_(int min, int max) {
        return new UniformInt(min, max);
    }

    @Override
    public int sample(net.minecraft.util.RandomSource random) {
        return min + random.m_188503_(max - min + 1);
    }
}
