// Stand-in for Minecraft's LevelHeightAccessor: the vertical extent of a level (lowest y and number of rows).
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    /** getMinBuildHeight */
    int m_141937_();

    /** getHeight: how many block rows the level has */
    int m_141928_();
}
