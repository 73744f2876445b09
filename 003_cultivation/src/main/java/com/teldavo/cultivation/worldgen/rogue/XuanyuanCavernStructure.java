/*
 * Decides whether a chunk gets the buried cavern, and where. After the sect-window and template
 * checks pass, one piece seed derives the depth, the rotation and the ruined flag. The origin is
 * shifted so the template's pivot column lands on the chunk's chosen column. It emits a cave piece
 * and a stele piece, which are tied together by mapping the layout's plate position through the
 * same rotation and pivot.
 */
package com.teldavo.cultivation.worldgen.rogue;

import com.mojang.serialization.Codec;
import com.teldavo.cultivation.registry.ModStructures;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * The underground Xuanyuan cavern, built from the xuanyuan_cavern_v2 template,
 * with a stele piece placed at the formation plate.
 *
 * Buried cavern pivot y window [-48, -30]; block at pivot +5 = Y -43..-25.
 *
 * Placement gate: sect-candidate clearance (3 chunks).
 */
public final class XuanyuanCavernStructure extends RogueCaveStructureBase {
    /**
     * The codec takes only the structure settings; the ruined state is rolled from the seed, not
     * read from data.
     */
    public static final Codec<XuanyuanCavernStructure> CODEC = m_226607_(XuanyuanCavernStructure::new);

    static final String TEMPLATE = "xuanyuan_cavern_v2";
    static final int SECT_WINDOW_CHUNKS = 3;
    static final int MIN_ORIGIN_Y = -48;
    static final int MAX_ORIGIN_Y = -30;
    /** Height of the generation stub above the pivot. */
    static final int GROUND_OFFSET = 5;

    public XuanyuanCavernStructure(Structure.StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<Structure.GenerationStub> m_214086_(Structure.GenerationContext ctx) {
        // A radius of 3 checks a 7 by 7 square, 49 chunks in all, any one of which blocks
        // generation.
        if (sectWindowBlocked(ctx, SECT_WINDOW_CHUNKS)) {
            return Optional.empty();
        }
        ChunkPos chunk = ctx.f_226628_();
        int cx = chunk.m_151390_();
        int cz = chunk.m_151393_();
        ResourceLocation templateId = templateId(TEMPLATE);
        StructureTemplate template = ctx.f_226625_().m_230359_(templateId);
        if (!templatePresent(ctx, templateId, template)) {
            return Optional.empty();
        }
        long pieceSeed = RogueCaveKeys.pieceSeed(ctx.f_226627_(), chunk);
        // The bound is -30 - (-48) + 1 = 19. If boundedInt returns 0..18, y spans -48 through -30
        // inclusive.
        int y = MIN_ORIGIN_Y + RogueCaveKeys.boundedInt(
                RogueCaveKeys.derive(pieceSeed, 6510615554163674895L), MAX_ORIGIN_Y - MIN_ORIGIN_Y + 1);
        Rotation rotation = rotationFromSeed(pieceSeed);
        BlockPos pivot = pivotOf(template.m_163801_());
        // Subtracting the pivot puts the template's pivot column at (cx, cz); for a template 64
        // blocks wide, the pivot x is 32 and the origin x is cx - 32.
        BlockPos origin = new BlockPos(cx - pivot.m_123341_(), y, cz - pivot.m_123343_());
        StructurePlaceSettings settings = RogueCavePiece.makeSettings(rotation, pivot);
        // The plate's local position is mapped with the same rotation, pivot and origin given to
        // the cave piece, so the stele targets the transformed plate.
        BlockPos plateWorld = RogueCaveTemplateBlocks.toWorld(XuanyuanLayout.PLATE, settings, origin);
        return Optional.of(new Structure.GenerationStub(new BlockPos(cx, y + GROUND_OFFSET, cz),
                builder -> {
                    builder.m_142679_(new RogueCavePiece(ctx.f_226625_(), templateId,
                            origin, rotation, pivot, isRuined(pieceSeed), pieceSeed, RogueCavePiece.CaveKind.CAVERN, GROUND_OFFSET));
                    // The stele piece also receives two height limits from the context, the upper
                    // one reduced by one.
                    builder.m_142679_(new XuanyuanStelePiece(plateWorld,
                            ctx.f_226629_().m_141937_(), ctx.f_226629_().m_151558_() - 1));
                }));
    }

    /** Seven in twenty caverns generate ruined, rolled from the piece seed. */
    public static boolean isRuined(long pieceSeed) {
        // Its own derive constant keeps this roll separate from the depth and rotation rolls made
        // from the same seed.
        return RogueCaveKeys.boundedInt(RogueCaveKeys.derive(pieceSeed, 361941630L), 20) < 7;
    }

    @Override
    public StructureType<?> m_213658_() {
        return ModStructures.XUANYUAN_CAVERN.get();
    }
}
