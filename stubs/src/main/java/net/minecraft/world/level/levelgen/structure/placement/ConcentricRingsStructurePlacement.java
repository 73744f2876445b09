// Stand-in for Minecraft's ConcentricRingsStructurePlacement: starts at precomputed ring positions (kept by the generator state).
package net.minecraft.world.level.levelgen.structure.placement;

import java.util.Optional;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/**
 * Accepts only chunks in the state's ring list.
 */
public class ConcentricRingsStructurePlacement extends StructurePlacement {
    public ConcentricRingsStructurePlacement(Vec3i locateOffset, FrequencyReductionMethod frequencyReductionMethod,
            float frequency, int salt, Optional<ExclusionZone> exclusionZone) {
        super(locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone);
    }

    @Override
    protected boolean m_214090_(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        java.util.List<net.minecraft.world.level.ChunkPos> ring = state.m_255182_(this);
        return ring != null && ring.contains(new net.minecraft.world.level.ChunkPos(chunkX, chunkZ));
    }

    @Override
    public StructurePlacementType<?> m_203443_() {
        // Null here, unlike Minecraft's concentric rings type.
        return null;
    }
}
