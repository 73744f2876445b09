// Stand-in for Minecraft's ChunkAccess: a 16x16 column of a level at a chunk position.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public abstract class ChunkAccess implements LightChunk {
    protected final ChunkPos chunkPos;

    protected ChunkAccess(ChunkPos chunkPos) {
        this.chunkPos = chunkPos;
    }

    /** getPos */
    public ChunkPos m_7697_() {
        return chunkPos;
    }

    // The structure starts placed in this chunk, by structure.
    private final java.util.Map<net.minecraft.world.level.levelgen.structure.Structure,
            net.minecraft.world.level.levelgen.structure.StructureStart> structureStarts = new java.util.HashMap<>();

    /** getAllStarts */
    public java.util.Map<net.minecraft.world.level.levelgen.structure.Structure,
            net.minecraft.world.level.levelgen.structure.StructureStart> m_6633_() {
        return java.util.Collections.unmodifiableMap(structureStarts);
    }

    /** getStartForStructure: the chunk's start of that structure, or null. */
    public net.minecraft.world.level.levelgen.structure.StructureStart m_213652_(
            net.minecraft.world.level.levelgen.structure.Structure structure) {
        return structureStarts.get(structure);
    }

    /** setStartForStructure */
    public void m_213792_(net.minecraft.world.level.levelgen.structure.Structure structure,
            net.minecraft.world.level.levelgen.structure.StructureStart start) {
        structureStarts.put(structure, start);
    }

    /** getHeight(type, x, z): the y of the column's top block, from chunk-local x and z (none below the world for a bare chunk) */
    public int m_5885_(net.minecraft.world.level.levelgen.Heightmap.Types type, int localX, int localZ) {
        return m_141937_() - 1;
    }

    /** getStatus: how far the chunk is generated (a loaded chunk is full) */
    public ChunkStatus m_6415_() {
        return ChunkStatus.f_62326_;
    }

    /** markPosForPostprocessing: the block is to be settled after generation (the stand-in generates nothing, so nothing to do) */
    public void m_8114_(net.minecraft.core.BlockPos pos) {
    }

    /** setBlockEntity: puts the block entity into the chunk */
    public void m_142169_(net.minecraft.world.level.block.entity.BlockEntity blockEntity) {
    }

    private boolean unsaved;

    /** setUnsaved */
    public void m_8092_(boolean unsaved) {
        this.unsaved = unsaved;
    }

    /** Host use: whether the chunk has changes to save. */
    public boolean isUnsaved() {
        return unsaved;
    }

    // Structure references: the starts (by packed chunk position) of structures reaching into this chunk.
    private final java.util.Map<net.minecraft.world.level.levelgen.structure.Structure, it.unimi.dsi.fastutil.longs.LongSet> references =
            new java.util.HashMap<>();

    /** getAllReferences */
    public java.util.Map<net.minecraft.world.level.levelgen.structure.Structure, it.unimi.dsi.fastutil.longs.LongSet> m_62769_() {
        return java.util.Collections.unmodifiableMap(references);
    }

    /** getReferencesForStructure (empty when none) */
    public it.unimi.dsi.fastutil.longs.LongSet m_213649_(net.minecraft.world.level.levelgen.structure.Structure structure) {
        return references.getOrDefault(structure, it.unimi.dsi.fastutil.longs.LongSets.EMPTY_SET);
    }

    /** Host use: records that the structure started at the packed chunk position reaches into this chunk. */
    public void addReference(net.minecraft.world.level.levelgen.structure.Structure structure, long startChunk) {
        references.computeIfAbsent(structure, s -> new it.unimi.dsi.fastutil.longs.LongOpenHashSet()).add(startChunk);
    }

    /** getHeightmaps: the chunk's heightmaps by kind */
    public java.util.Collection<java.util.Map.Entry<net.minecraft.world.level.levelgen.Heightmap.Types, net.minecraft.world.level.levelgen.Heightmap>> m_6890_() {
        java.util.Map<net.minecraft.world.level.levelgen.Heightmap.Types, net.minecraft.world.level.levelgen.Heightmap> maps =
                new java.util.EnumMap<>(net.minecraft.world.level.levelgen.Heightmap.Types.class);
        for (net.minecraft.world.level.levelgen.Heightmap.Types type : net.minecraft.world.level.levelgen.Heightmap.Types.values()) {
            maps.put(type, new net.minecraft.world.level.levelgen.Heightmap(this, type));
        }
        return maps.entrySet();
    }

    /** getSections: the chunk's sections from the lowest up */
    public LevelChunkSection[] m_7103_() {
        return new LevelChunkSection[0];
    }

    /** getBlockEntitiesPos: where the chunk's block entities stand (none for a bare chunk) */
    public java.util.Set<net.minecraft.core.BlockPos> m_5928_() {
        return java.util.Set.of();
    }

    /** getBlockEntityNbtForSaving: the saved data of the block entity there, with its id and position (null when none) */
    public net.minecraft.nbt.CompoundTag m_8051_(net.minecraft.core.BlockPos pos) {
        net.minecraft.world.level.block.entity.BlockEntity blockEntity = m_7702_(pos);
        return blockEntity == null ? null : blockEntity.m_187480_();
    }

    /** setBlockState(pos, state, moving): sets a block in the chunk and returns the one before (a bare chunk stores none: null) */
    public net.minecraft.world.level.block.state.BlockState m_6978_(net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.block.state.BlockState state, boolean moving) {
        return null;
    }

    /** addReferenceForStructure: the structure started at the packed chunk position reaches into this chunk */
    public void m_213843_(net.minecraft.world.level.levelgen.structure.Structure structure, long startChunk) {
        addReference(structure, startChunk);
    }

    /** isUnsaved: whether the chunk has changes to save */
    public boolean m_6344_() {
        return unsaved;
    }

    /** setAllReferences: replaces the chunk's structure references with the given ones (the chunk then has changes to save) */
    public void m_62737_(java.util.Map<net.minecraft.world.level.levelgen.structure.Structure, it.unimi.dsi.fastutil.longs.LongSet> replacement) {
        references.clear();
        replacement.forEach((structure, starts) -> references.put(structure, new it.unimi.dsi.fastutil.longs.LongOpenHashSet(starts)));
        unsaved = true;
    }
}
