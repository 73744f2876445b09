// Stand-in for Minecraft's Climate: the quantized climate noise values biome sources choose biomes by.
package net.minecraft.world.level.biome;

public class Climate {
    private Climate() {
    }

    /** unquantizeCoord: a quantized climate value back to its float (values are stored times 10000) */
    public static float m_186796_(long value) {
        return (float) value / 10000.0F;
    }

    /** The six quantized climate values at one position. */
    public record TargetPoint(long f_187003_, long f_187004_, long f_187005_, long f_187006_, long f_187007_, long f_187008_) {
    }

    /** Samples the climate at positions (quarter-block biome coordinates). */
    @FunctionalInterface
    public interface Sampler {
        /** sample */
        TargetPoint m_183445_(int x, int y, int z);
    }
}
