// Stand-in for Minecraft's WorldGenerationContext: the vertical range a generator fills, handed to surface building.
package net.minecraft.world.level.levelgen;

public class WorldGenerationContext {
    private final int minY;
    private final int height;

    public WorldGenerationContext(net.minecraft.world.level.chunk.ChunkGenerator generator,
            net.minecraft.world.level.LevelHeightAccessor level) {
        this.minY = Math.max(level.m_141937_(), generator.m_142062_());
        this.height = Math.min(level.m_141928_(), generator.m_6331_());
    }

}
