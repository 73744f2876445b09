// Stand-in for Minecraft's SectionPos: 16-block section coordinates.
package net.minecraft.core;

public class SectionPos extends Vec3i {
    /** A section at section coordinates x, y, z. */
    protected SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    /** of(chunk, sectionY): the section of that chunk column at that section height */
    public static SectionPos m_123196_(net.minecraft.world.level.ChunkPos chunk, int sectionY) {
        return new SectionPos(chunk.f_45578_, sectionY, chunk.f_45579_);
    }
    /** blockToSectionCoord: the section (chunk) coordinate holding a block coordinate */
    public static int m_123171_(int blockCoord) {
        return blockCoord >> 4;
    }

    /** sectionToBlockCoord: the lowest block coordinate of the section */
    public static int m_123223_(int sectionCoord) {
        return sectionCoord << 4;
    }
}
