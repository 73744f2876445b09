// Stand-in for Minecraft's RandomSpreadStructurePlacement: one start per spacing-sized cell, at a seeded offset.
package net.minecraft.world.level.levelgen.structure.placement;

import java.util.Optional;
import net.minecraft.core.Vec3i;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/**
 * Accepts only each spacing-wide cell's seeded start chunk.
 */
public class RandomSpreadStructurePlacement extends StructurePlacement {
    private final int spacing;
    private final int separation;
    private final RandomSpreadType spreadType;

    public RandomSpreadStructurePlacement(Vec3i locateOffset, FrequencyReductionMethod frequencyReductionMethod,
            float frequency, int salt, Optional<ExclusionZone> exclusionZone, int spacing, int separation,
            RandomSpreadType spreadType) {
        super(locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone);
        this.spacing = spacing;
        this.separation = separation;
        this.spreadType = spreadType;
    }

    /** spacing */
    public int m_205003_() {
        return spacing;
    }

    /** separation */
    public int m_205004_() {
        return separation;
    }

    /** spreadType */
    public RandomSpreadType m_205005_() {
        return spreadType;
    }

    /** getPotentialStructureChunk: the chunk of the start in the cell holding (chunkX, chunkZ). */
    public ChunkPos m_227008_(long seed, int chunkX, int chunkZ) {
        int cellX = Math.floorDiv(chunkX, spacing);
        int cellZ = Math.floorDiv(chunkZ, spacing);
        RandomSource random = RandomSource.m_216335_(cellX * 341873128712L + cellZ * 132897987541L + seed + m_227046_());
        // Clamped to at least 1, unlike Minecraft, which uses spacing minus separation as is.
        int range = Math.max(spacing - separation, 1);
        return new ChunkPos(cellX * spacing + spreadType.m_214135_(random, range),
                cellZ * spacing + spreadType.m_214135_(random, range));
    }

    @Override
    protected boolean m_214090_(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        ChunkPos start = m_227008_(state.m_254887_(), chunkX, chunkZ);
        return start.f_45578_ == chunkX && start.f_45579_ == chunkZ;
    }

    @Override
    public StructurePlacementType<?> m_203443_() {
        // Null here, unlike Minecraft's random spread type.
        return null;
    }
}
