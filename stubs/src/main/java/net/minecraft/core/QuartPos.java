// Stand-in for Minecraft's QuartPos: coordinates in quarter-chunk cells (4 blocks), as biomes are sampled.
package net.minecraft.core;

public final class QuartPos {
    private QuartPos() {
    }

    /** fromBlock: the cell holding the block coordinate */
    public static int m_175400_(int block) {
        return block >> 2;
    }

}
