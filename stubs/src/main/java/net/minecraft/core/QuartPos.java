// Stand-in for Minecraft's QuartPos: coordinates in quarter-chunk cells (4 blocks), as biomes are sampled.
package net.minecraft.core;

public final class QuartPos {
    private QuartPos() {
    }

    /** fromBlock: the cell holding the block coordinate */
    public static int m_175400_(int block) {
        return block >> 2;
    }

    /** fromBlock (readable name) */
    public static int fromBlock(int block) {
        return m_175400_(block);
    }

    /** toBlock: the lowest block coordinate of the cell */
    public static int m_175402_(int quart) {
        return quart << 2;
    }

    /** quartLocal: the cell's index inside its chunk section (0 to 3) */
    public static int m_198376_(int quart) {
        return quart & 3;
    }

    /** toSection: the chunk section (16 blocks) holding the cell */
    public static int m_175406_(int quart) {
        return quart >> 2;
    }
}
