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
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Surface rogue-cultivator dens built from the templates under rogue_cave/.
 * The door pivot sits at the chunk's world-surface height, lowered by the
 * template's ground offset.
 *
 * Placement gates: sect windows get 2 chunks of clearance, the surface must be
 * at least MIN_SURFACE_Y, and the surface must be within 1 block of the ocean
 * floor heightmap (no water column at the door).
 */
public final class RogueCaveStructure extends RogueCaveStructureBase {
    /**
     * A missing "ruined" field decodes as false.
     */
    public static final Codec<RogueCaveStructure> CODEC = RecordCodecBuilder.<RogueCaveStructure>mapCodec(instance -> instance
            .group(m_226567_(instance),
                    Codec.BOOL.optionalFieldOf("ruined", false).forGetter(s -> s.ruined))
            .apply(instance, RogueCaveStructure::new))
            .codec();

    static final List<String> TEMPLATES = List.of(
            "rogue_cultivator_cave_1", "rogue_cultivator_cave_2", "rogue_cultivator_cave_3",
            "rogue_cultivator_cave_4", "rogue_cultivator_cave_5");
    /** Door pivot depth below the surface, per template. */
    static final int[] GROUND_OFFSETS = {3, 3, 3, 3, 2};
    /** Lowest surface height at which a den generates. */
    static final int MIN_SURFACE_Y = 56;
    /** Sect-candidate clearance radius in chunks. */
    static final int SECT_WINDOW_CHUNKS = 2;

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
        if (sectWindowBlocked(ctx, SECT_WINDOW_CHUNKS)) {
            return Optional.empty();
        }
        ChunkPos chunk = ctx.f_226628_();
        int cx = chunk.m_151390_();
        int cz = chunk.m_151393_();
        // Both heights are sampled at the single column cx, cz. The den is not placed when the
        // surface sits more than 1 block above the ocean floor, which means water stands there.
        int surface = surfaceHeight(ctx, cx, cz, Heightmap.Types.WORLD_SURFACE_WG);
        int floor = surfaceHeight(ctx, cx, cz, Heightmap.Types.OCEAN_FLOOR_WG);
        if (surface < MIN_SURFACE_Y || surface - floor > 1) {
            return Optional.empty();
        }
        long pieceSeed = RogueCaveKeys.pieceSeed(ctx.f_226627_(), chunk);
        // The same world seed and chunk always pick the same template. Its salt differs from the
        // one rotationFromSeed uses.
        int index = RogueCaveKeys.boundedInt(
                RogueCaveKeys.derive(pieceSeed, 8822090198233454599L), TEMPLATES.size());
        ResourceLocation templateId = templateId(TEMPLATES.get(index));
        StructureTemplate template = ctx.f_226625_().m_230359_(templateId);
        // Checked only after the index is chosen, so one missing template disables just the chunks
        // that rolled it.
        if (!templatePresent(ctx, templateId, template)) {
            return Optional.empty();
        }
        Rotation rotation = rotationFromSeed(pieceSeed);
        BlockPos pivot = pivotOf(template.m_163801_());
        int groundOffset = GROUND_OFFSETS[index];
        int y = surface - groundOffset;
        // Centres the template's pivot on cx, cz. A template 15 wide gives pivot x 7, so cx 104
        // gives origin x 97.
        BlockPos origin = new BlockPos(cx - pivot.m_123341_(), y, cz - pivot.m_123343_());
        RogueCavePiece.CaveKind kind = RogueCavePiece.CaveKind.SURFACE;
        // y + groundOffset equals the sampled surface height.
        return Optional.of(new Structure.GenerationStub(new BlockPos(cx, y + groundOffset, cz),
                builder -> builder.m_142679_(new RogueCavePiece(ctx.f_226625_(), templateId,
                        origin, rotation, pivot, this.ruined, pieceSeed, kind, groundOffset))));
    }

    @Override
    public StructureType<?> m_213658_() {
        return ModStructures.ROGUE_CAVE.get();
    }
}
