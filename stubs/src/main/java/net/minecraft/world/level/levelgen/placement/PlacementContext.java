// Stand-in for Minecraft's PlacementContext: the level view and generator a placed feature's positions are worked out in.
package net.minecraft.world.level.levelgen.placement;

import java.util.Optional;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class PlacementContext {
    private final WorldGenLevel level;
    private final ChunkGenerator generator;
    private final Optional<PlacedFeature> topFeature;

    public PlacementContext(WorldGenLevel level, ChunkGenerator generator, Optional<PlacedFeature> topFeature) {
        this.level = level;
        this.generator = generator;
        this.topFeature = topFeature;
    }

    /** getLevel */
    public WorldGenLevel m_191831_() {
        return level;
    }
}
