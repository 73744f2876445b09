// Stand-in for Minecraft's TrunkPlacer: how tall a tree's trunk grows (a base height plus two random parts).
package net.minecraft.world.level.levelgen.feature.trunkplacers;

import net.minecraft.util.RandomSource;

public abstract class TrunkPlacer {
    protected final int baseHeight;
    protected final int heightRandA;
    protected final int heightRandB;

    protected TrunkPlacer(int baseHeight, int heightRandA, int heightRandB) {
        this.baseHeight = baseHeight;
        this.heightRandA = heightRandA;
        this.heightRandB = heightRandB;
    }

    /** The id this placer is saved under. */
    public abstract String typeId();

    /** getTreeHeight: the base height plus a roll of 0..heightRandA and a roll of 0..heightRandB */
    public int m_226153_(RandomSource random) {
        return baseHeight + random.m_188503_(heightRandA + 1) + random.m_188503_(heightRandB + 1);
    }

    public int baseHeight() {
        return baseHeight;
    }

    public int heightRandA() {
        return heightRandA;
    }

    public int heightRandB() {
        return heightRandB;
    }
}
