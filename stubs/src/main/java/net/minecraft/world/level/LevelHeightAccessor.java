// Stand-in for Minecraft's LevelHeightAccessor: the vertical extent of a level (lowest y and number of rows).
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    /** getMinBuildHeight */
    int m_141937_();

    /** getHeight: how many block rows the level has */
    int m_141928_();

    /** getMaxBuildHeight: one above the highest row */
    default int m_151558_() {
        return m_141937_() + m_141928_();
    }

    /** getMinSection: the lowest section's y (in sections of 16 rows) */
    default int m_151560_() {
        return m_141937_() >> 4;
    }

    /** getMaxSection: one above the highest section's y */
    default int m_151561_() {
        return ((m_151558_() - 1) >> 4) + 1;
    }

    /** getSectionsCount */
    default int m_151559_() {
        return m_151561_() - m_151560_();
    }

    /** getSectionIndex: the index, from the lowest section, of the section holding the block row */
    default int m_151564_(int y) {
        return (y >> 4) - m_151560_();
    }

    /** getSectionYFromSectionIndex */
    default int m_151568_(int index) {
        return index + m_151560_();
    }



    /** getMinBuildHeight (readable name). */
    default int getMinBuildHeight() {
        return m_141937_();
    }

    /** getMaxBuildHeight (readable name). */
    default int getMaxBuildHeight() {
        return m_151558_();
    }
}
