// Stand-in for Minecraft's FlatLevelSource: a superflat world's generator, its ground at one fixed height.
package net.minecraft.world.level.levelgen;

public class FlatLevelSource extends net.minecraft.world.level.chunk.ChunkGenerator {
    private final int surfaceHeight;

    /** A flat world whose columns rise to the given height. */
    public FlatLevelSource(int surfaceHeight) {
        this.surfaceHeight = surfaceHeight;
    }

    /** Host use: a new chunk's ground, the flat world's top layer (grass, one block thick) just below the surface height. */
    public void buildGround(net.minecraft.world.level.Level level, net.minecraft.world.level.ChunkPos chunk) {
        level.placeGround(chunk, surfaceHeight - 1, net.minecraft.world.level.block.Blocks.f_50440_.m_49966_());
    }

    @Override
    public int m_214096_(int x, int z, Heightmap.Types type, net.minecraft.world.level.LevelHeightAccessor level, RandomState state) {
        return heightIn(level, x, z, type, surfaceHeight);
    }
}
