// Stand-in for Minecraft's SectionPos: 16-block section coordinates.
package net.minecraft.core;

public class SectionPos {
    /** blockToSectionCoord: the section (chunk) coordinate holding a block coordinate */
    public static int m_123171_(int blockCoord) {
        return blockCoord >> 4;
    }
}
