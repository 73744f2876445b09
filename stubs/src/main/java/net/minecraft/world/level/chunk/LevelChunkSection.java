// Stand-in for Minecraft's LevelChunkSection: one 16x16x16 slice of a chunk, read through its level.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final Level level;
    private final int originX, originY, originZ;

    public LevelChunkSection(Level level, int originX, int originY, int originZ) {
        this.level = level;
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
    }

    /** getBlockState(x, y, z) from section-local coordinates (0..15) */
    public BlockState m_62982_(int x, int y, int z) {
        return level.m_8055_(new BlockPos(originX + (x & 15), originY + (y & 15), originZ + (z & 15)));
    }

    /** maybeHas: whether any block state of the section passes the test */
    public boolean m_63002_(Predicate<BlockState> test) {
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
            if (test.test(m_62982_(x, y, z))) return true;
        }
        return false;
    }
}
