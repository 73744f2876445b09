// Stand-in for Minecraft's FlatLevelSource: a superflat world's generator, its ground at one fixed height.
package net.minecraft.world.level.levelgen;

public class FlatLevelSource extends net.minecraft.world.level.chunk.ChunkGenerator {
    private final int surfaceHeight;

    /** A flat world whose columns rise to the given height. */
    public FlatLevelSource(int surfaceHeight) {
        this.surfaceHeight = surfaceHeight;
    }

    @Override
    public int m_214096_(int x, int z, Heightmap.Types type, net.minecraft.world.level.LevelHeightAccessor level, RandomState state) {
        return surfaceHeight;
    }
}
