// Stand-in for Minecraft's FlatLevelSource: a superflat world's generator, its ground at one fixed height.
package net.minecraft.world.level.levelgen;

public class FlatLevelSource extends net.minecraft.world.level.chunk.ChunkGenerator {
    private final int surfaceHeight;

    /** The top layer the dimension's data declares (settings.layers), or null for the host's own flat world (grass). */
    private final net.minecraft.world.level.block.state.BlockState top;

    /** A flat world whose columns rise to the given height. */
    public FlatLevelSource(int surfaceHeight) {
        this(surfaceHeight, null);
    }

    /** A flat world whose declared layers rise to the given height, the given block on top. */
    public FlatLevelSource(int surfaceHeight, net.minecraft.world.level.block.state.BlockState top) {
        this.surfaceHeight = surfaceHeight;
        this.top = top;
    }

    /** Host use: whether the dimension's data declares this flat world's layers (it makes them in every chunk it makes). */
    public boolean declaresLayers() {
        return top != null;
    }

    /** Host use: a new chunk's ground, the flat world's top layer (one block thick; grass unless declared) just below the surface height. */
    public void buildGround(net.minecraft.world.level.Level level, net.minecraft.world.level.ChunkPos chunk) {
        level.placeGround(chunk, surfaceHeight - 1, top != null ? top : net.minecraft.world.level.block.Blocks.f_50440_.m_49966_());
    }

    @Override
    public int m_214096_(int x, int z, Heightmap.Types type, net.minecraft.world.level.LevelHeightAccessor level, RandomState state) {
        return heightIn(level, x, z, type, surfaceHeight);
    }
}
