// Stand-in for Minecraft's WorldGenLevel: the level view that world-gen features place blocks into.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public interface WorldGenLevel extends BlockGetter, LevelAccessor, ServerLevelAccessor {
    /** getLevel: the server level behind this view (views that are not a server level must say which) */
    default net.minecraft.server.level.ServerLevel m_6018_() {
        throw new UnsupportedOperationException("no server level behind this view");
    }

    /** getBlockState */
    BlockState m_8055_(BlockPos pos);


    /** getHeight: one above the highest block of the column (the min build height for an empty column). */
    int m_6924_(Heightmap.Types type, int x, int z);

    /** getMinBuildHeight */
    int m_141937_();


    /** ensureCanWrite: whether this view may write at the position (the stand-in views always may) */
    default boolean m_180807_(BlockPos pos) {
        return true;
    }

    /** getSeed: the world seed */
    long m_7328_();

    /** getSeed (readable name). */
    default long getSeed() {
        return m_7328_();
    }
}
