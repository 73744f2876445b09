// Stand-in for Minecraft's RandomSpreadType: how a spread placement picks the offset inside its cell.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.Codec;
import net.minecraft.util.RandomSource;

public enum RandomSpreadType {
    LINEAR,
    TRIANGULAR;

    /** CODEC */
    public static final Codec<RandomSpreadType> f_205014_ = Codec.unit(LINEAR);

    /** evaluate: an offset in 0..limit-1; triangular averages two draws. */
    public int m_214135_(RandomSource random, int limit) {
        return this == LINEAR ? random.m_188503_(limit) : (random.m_188503_(limit) + random.m_188503_(limit)) / 2;
    }
}
