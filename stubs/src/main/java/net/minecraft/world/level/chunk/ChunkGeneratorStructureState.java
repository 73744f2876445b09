// Stand-in for Minecraft's ChunkGeneratorStructureState: the per-level state structure placement is checked against.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.levelgen.RandomState;

public class ChunkGeneratorStructureState {
    private final RandomState randomState;
    private final long levelSeed;

    public ChunkGeneratorStructureState(RandomState randomState, long levelSeed) {
        this.randomState = randomState;
        this.levelSeed = levelSeed;
    }

    /** randomState */
    public RandomState m_255046_() {
        return randomState;
    }

    /** getLevelSeed */
    public long m_254887_() {
        return levelSeed;
    }

    // The structure sets this level may place, and the ring positions computed for ring placements.
    private final java.util.List<net.minecraft.core.Holder<net.minecraft.world.level.levelgen.structure.StructureSet>> sets =
            new java.util.ArrayList<>();
    private final java.util.Map<net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement,
            java.util.List<net.minecraft.world.level.ChunkPos>> rings = new java.util.HashMap<>();

    /** possibleStructureSets */
    public java.util.List<net.minecraft.core.Holder<net.minecraft.world.level.levelgen.structure.StructureSet>> m_255252_() {
        return sets;
    }

    /** getPlacementsForStructure: the placements of the sets that hold the structure. */
    public java.util.List<net.minecraft.world.level.levelgen.structure.placement.StructurePlacement> m_255260_(
            net.minecraft.core.Holder<net.minecraft.world.level.levelgen.structure.Structure> structure) {
        java.util.List<net.minecraft.world.level.levelgen.structure.placement.StructurePlacement> found = new java.util.ArrayList<>();
        for (net.minecraft.core.Holder<net.minecraft.world.level.levelgen.structure.StructureSet> set : sets) {
            for (net.minecraft.world.level.levelgen.structure.StructureSet.StructureSelectionEntry entry : set.m_203334_().f_210003_()) {
                if (entry.f_210026_().equals(structure)) {
                    found.add(set.m_203334_().f_210004_());
                    break;
                }
            }
        }
        return found;
    }

    /** getRingPositionsFor: the ring's start chunks, or null when none were computed. */
    public java.util.List<net.minecraft.world.level.ChunkPos> m_255182_(
            net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement placement) {
        return rings.get(placement);
    }
}
