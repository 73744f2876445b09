/*
 * Decides for each candidate chunk whether a surface rogue cave starts there, and builds its
 * single piece. It rejects chunks blocked by the sect window check, low or submerged ground, and
 * missing templates. It then picks a template and rotation from a seed derived from the generation
 * context and chunk. The rotated footprint is widened to the terrain blend bounds and sampled on a
 * 3x3 grid to get a standing height, and the template base is sunk by that template's ground
 * offset.
 */
package com.teldavo.cultivation.worldgen.rogue;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.teldavo.cultivation.registry.ModStructures;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Surface rogue-cultivator cave: one of the cave templates, placed on dry ground and blended into the terrain.
 */
public final class RogueCaveStructure extends RogueCaveStructureBase {

    /** {@code ruined} selects the ruined variant of the same structure type. */
    public static final Codec<RogueCaveStructure> CODEC = RecordCodecBuilder.<RogueCaveStructure>mapCodec(instance -> instance.group(
            m_226567_(instance),
            Codec.BOOL.optionalFieldOf("ruined", false).forGetter(s -> s.ruined)
    ).apply(instance, RogueCaveStructure::new)).codec();

    /** Template names, picked from the piece seed. */
    static final List<String> TEMPLATES = List.of(
            "rogue_cultivator_cave_1", "rogue_cultivator_cave_2", "rogue_cultivator_cave_3",
            "rogue_cultivator_cave_4", "rogue_cultivator_cave_5");

    /**
     * Per-template height of the template base below the standing surface.
     */
    static final int[] GROUND_OFFSETS = {3, 3, 3, 3, 2};
    /** Lowest surface height a cave may start at. */
    static final int MIN_SURFACE_Y = 56;
    /** Chunk radius of the sect window check. */
    static final int SECT_WINDOW_CHUNKS = 2;

    /**
     * Comes from the codec's optional ruined field, which defaults to false, and is passed to
     * every piece built here.
     */
    private final boolean ruined;

    public RogueCaveStructure(Structure.StructureSettings settings, boolean ruined) {
        super(settings);
        this.ruined = ruined;
    }

    public boolean ruined() {
        return this.ruined;
    }

    @Override
    protected Optional<Structure.GenerationStub> m_214086_(Structure.GenerationContext ctx) {
        // Checked first because it needs no template or height lookups.
        if (sectWindowBlocked(ctx, SECT_WINDOW_CHUNKS)) {
            return Optional.empty();
        }
        ChunkPos chunkPos = ctx.f_226628_();
        int blockX = chunkPos.m_151390_();
        int blockZ = chunkPos.m_151393_();
        int surfaceY = surfaceHeight(ctx, blockX, blockZ, Heightmap.Types.WORLD_SURFACE_WG);
        int floorY = surfaceHeight(ctx, blockX, blockZ, Heightmap.Types.OCEAN_FLOOR_WG);
        // Example: a surface at 64 with the ocean floor at 63 passes, while a floor at 60 gives a
        // gap of 4 and the chunk is rejected.
        if (surfaceY < MIN_SURFACE_Y || surfaceY - floorY > 1) {
            return Optional.empty(); // too low or under water
        }
        long seed = RogueCaveKeys.pieceSeed(ctx.f_226627_(), chunkPos);
        // One index selects both the template name and its ground offset, so TEMPLATES and
        // GROUND_OFFSETS must keep the same length and order.
        int  majorVariant    = RogueCaveKeys.boundedInt(RogueCaveKeys.derive(seed, 8822090198233454599L),
                TEMPLATES.size());
        ResourceLocation templateId = templateId(TEMPLATES.get(majorVariant));
        StructureTemplate template = ctx.f_226625_().m_230359_(templateId);
        if (!templatePresent(ctx, templateId, template)) {
            return Optional.empty(); // missing template data
        }
        Rotation rotation = rotationFromSeed(seed);
        BlockPos  pivot   = pivotOf(template.m_163801_());
        int groundOffset = GROUND_OFFSETS[majorVariant];

        // Sample heights on a 3x3 grid over the terrain-blend bounds of the rotated footprint.
        int originX = blockX - pivot.m_123341_();
        int originZ = blockZ - pivot.m_123343_();
        BoundingBox footprint = template.m_74633_(RogueCavePiece.makeSettings(rotation, pivot),
                new BlockPos(originX, 0, originZ));
        BoundingBox sampleBox = RogueCaveTerrain.bounds(footprint);
        int[] heights = new int[9];
        int[] floors = new int[9];
        int sample = 0;
        // Each axis is sampled at both box edges and the chunk block, x-major, so index 4 holds
        // the chunk block itself.
        for (int x : new int[]{sampleBox.m_162395_(), blockX, sampleBox.m_162399_()}) {
            for (int z : new int[]{sampleBox.m_162398_(), blockZ, sampleBox.m_162401_()}) {
                heights[sample] = surfaceHeight(ctx, x, z, Heightmap.Types.WORLD_SURFACE_WG);
                floors[sample++] = surfaceHeight(ctx, x, z, Heightmap.Types.OCEAN_FLOOR_WG);
            }
        }
        int standingHeight = RogueCaveTerrain.standingHeight(heights, floors);
        // MIN_VALUE means no acceptable standing height was found among the samples.
        if (standingHeight == Integer.MIN_VALUE) {
            return Optional.empty();
        }
        // Example: a standing height of 70 with offset 3 puts the template base at 67; the start
        // position adds the offset back to get 70.
        int originY = standingHeight - groundOffset;

        BlockPos origin = new BlockPos(originX, originY, originZ);
        RogueCavePiece.CaveKind kind = RogueCavePiece.CaveKind.SURFACE;
        // The start is placed at the chunk block at standing height, while the piece itself is
        // placed at origin with the same rotation and pivot.
        return Optional.of(new Structure.GenerationStub(new BlockPos(blockX, originY + groundOffset, blockZ),
                builder -> builder.m_142679_(new RogueCavePiece(ctx.f_226625_(), templateId, origin, rotation,
                        pivot, this.ruined, seed, kind, groundOffset))));
    }

    @Override
    public StructureType<?> m_213658_() {
        return ModStructures.ROGUE_CAVE.get();
    }
}
