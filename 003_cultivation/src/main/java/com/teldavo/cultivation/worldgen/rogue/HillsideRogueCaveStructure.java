/*
 * Decides whether a hillside cave fits in a chunk and, if it does, returns a stub that places the
 * cave 6 template. The generation method first bails out through the base class's sect check. It
 * then samples five WORLD_SURFACE_WG heights: the chunk center and four points PROBE_DISTANCE
 * away. These go to HillsideSiting.evaluate, whose accepted verdict supplies the front direction
 * (turned into a rotation) and the template's lowest Y. Only after that is the template looked up
 * and checked. The stub's lambda captures every value the piece needs, all computed beforehand.
 */
package com.teldavo.cultivation.worldgen.rogue;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.teldavo.cultivation.registry.ModStructures;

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
 * 山侧变体：用 {@link HillsideSiting} 按中心与四个方位的地表高度挑址，
 * 放置 cave 6 模板；不接受就返回空。
 */
public final class HillsideRogueCaveStructure extends RogueCaveStructureBase {
    /**
     * Serialises the base structure settings group from m_226567_ together with an optional
     * "ruined" boolean, which is false when the field is absent, and rebuilds through the
     * two-argument constructor.
     */
    public static final Codec<HillsideRogueCaveStructure> CODEC =
            RecordCodecBuilder.<HillsideRogueCaveStructure>mapCodec((instance) -> {
                return instance.group(m_226567_(instance), Codec.BOOL.optionalFieldOf("ruined", false).forGetter((structure) -> {
                    return structure.ruined;
                })).apply(instance, HillsideRogueCaveStructure::new);
            }).codec();

    /** 山侧变体使用的模板。 */
    static final String TEMPLATE = "rogue_cultivator_cave_6";

    /** 宗门避让检查的 chunk 半径。 */
    static final int SECT_WINDOW_CHUNKS = 2;

    /**
     * Round-tripped by the codec and forwarded unchanged to the RogueCavePiece built in the stub.
     */
    private final boolean ruined;

    public HillsideRogueCaveStructure(Structure.StructureSettings settings, boolean ruined) {
        super(settings);
        this.ruined = ruined;
    }

    public boolean ruined() {
        return ruined;
    }

    @Override
    protected Optional<Structure.GenerationStub> m_214086_(Structure.GenerationContext context) {
        // Runs before any height sampling, so a blocked chunk costs no heightmap queries.
        if (sectWindowBlocked(context, SECT_WINDOW_CHUNKS)) {
            return Optional.empty();
        }
        ChunkPos chunk = context.f_226628_();
        int centerX = chunk.m_151390_();
        int centerZ = chunk.m_151393_();
        // Arguments follow evaluate's parameter order: center, north (z minus probe), east (x plus
        // probe), south, west. Reordering them would mislabel the chosen front.
        int probe = HillsideSiting.PROBE_DISTANCE;
        Heightmap.Types surface = Heightmap.Types.WORLD_SURFACE_WG;
        HillsideSiting.Verdict verdict = HillsideSiting.evaluate(
                surfaceHeight(context, centerX, centerZ, surface),
                surfaceHeight(context, centerX, centerZ - probe, surface),
                surfaceHeight(context, centerX + probe, centerZ, surface),
                surfaceHeight(context, centerX, centerZ + probe, surface),
                surfaceHeight(context, centerX - probe, centerZ, surface));
        if (!verdict.accepted()) {
            return Optional.empty();
        }
        ResourceLocation id = templateId(TEMPLATE);
        StructureTemplate template = context.f_226625_().m_230359_(id);
        // Both the lookup result and the id go to templatePresent; a false answer yields no
        // structure rather than a piece without a template.
        if (!templatePresent(context, id, template)) {
            return Optional.empty();
        }
        long pieceSeed = RogueCaveKeys.pieceSeed(context.f_226627_(), chunk);
        // Ties the template rotation to the lowest side, so the opening of the cave faces the
        // front chosen by evaluate.
        Rotation rotation = HillsideSiting.rotationFor(verdict.front());
        BlockPos pivot = pivotOf(template.m_163801_());
        int y = verdict.templateY();
        // Shifts the corner so the pivot column sits on the chunk center; for example, centerX 104
        // with pivot x 7 gives origin x 97. The y value is the template's lowest block.
        BlockPos origin = new BlockPos(centerX - pivot.m_123341_(), y, centerZ - pivot.m_123343_());
        // templateY is the front surface minus GROUND_OFFSET, so adding the offset back puts the
        // stub position at the front surface height.
        BlockPos position = new BlockPos(centerX, y + HillsideSiting.GROUND_OFFSET, centerZ);
        return Optional.of(new Structure.GenerationStub(position, (piecesBuilder) -> {
            piecesBuilder.m_142679_(new RogueCavePiece(context.f_226625_(), id, origin,
                    rotation, pivot, ruined, pieceSeed,
                    RogueCavePiece.CaveKind.HILLSIDE, HillsideSiting.GROUND_OFFSET));
        }));
    }

    @Override
    public StructureType<?> m_213658_() {
        return ModStructures.HILLSIDE_ROGUE_CAVE.get();
    }
}
