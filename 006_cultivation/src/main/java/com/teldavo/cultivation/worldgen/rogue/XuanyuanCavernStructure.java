/*
 * Decides where and how the Xuanyuan cavern generates for a chunk. A missing or empty template
 * stops generation, while a sect window that may cover chunks within 3 only drops the surface
 * stele. The origin depth, rotation and ruined flag all derive from the chunk's piece seed, so a
 * given world seed and chunk always yield the same cavern. The stele is positioned from the
 * plate's world position, computed with the piece's own placement settings.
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
 * The Xuanyuan cavern: an underground template placed at a seeded depth with
 * a seeded rotation, plus a surface stele over its plate when no sect window
 * may cover the nearby chunks.
 */
public final class XuanyuanCavernStructure extends RogueCaveStructureBase {
    public static final Codec<XuanyuanCavernStructure> CODEC = m_226607_(XuanyuanCavernStructure::new);

    static final String TEMPLATE = "xuanyuan_cavern_v2";
    static final int SECT_WINDOW_CHUNKS = 3;
    static final int MIN_ORIGIN_Y = -48;
    static final int MAX_ORIGIN_Y = -30;
    static final int GROUND_OFFSET = 5;

    public XuanyuanCavernStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> m_214086_(GenerationContext ctx) {
        boolean surfaceClueAllowed = !sectWindowBlocked(ctx, SECT_WINDOW_CHUNKS);
        ChunkPos chunk = ctx.f_226628_();
        int cx = chunk.m_151390_();
        int cz = chunk.m_151393_();

        ResourceLocation templateId = templateId(TEMPLATE);
        StructureTemplate template = ctx.f_226625_().m_230359_(templateId);
        if (!templatePresent(ctx, templateId, template)) return Optional.empty();

        long pieceSeed = RogueCaveKeys.pieceSeed(ctx.f_226627_(), chunk);
        // If boundedInt with bound 19 returns 0 to 18, the origin Y spans -48 to -30.
        int y = MIN_ORIGIN_Y + RogueCaveKeys.boundedInt(RogueCaveKeys.derive(pieceSeed, 6510615554163674895L), MAX_ORIGIN_Y - MIN_ORIGIN_Y + 1);
        Rotation rotation = rotationFromSeed(pieceSeed);
        BlockPos pivot = pivotOf(template.m_163801_());
        // Subtracting the pivot puts the template's XZ centre on column (cx, cz). For example, a
        // template 21 wide has pivot 10, so its origin X is cx - 10.
        BlockPos origin = new BlockPos(cx - pivot.m_123341_(), y, cz - pivot.m_123343_());
        // The plate's world position, computed with the same placement settings the piece uses.
        StructurePlaceSettings settings = RogueCavePiece.makeSettings(rotation, pivot);
        BlockPos plateWorld = RogueCaveTemplateBlocks.toWorld(XuanyuanLayout.PLATE, settings, origin);

        // The stub sits GROUND_OFFSET blocks above the origin Y, the same offset that is passed to
        // the cave piece.
        BlockPos pos = new BlockPos(cx, y + GROUND_OFFSET, cz);
        return Optional.of(new GenerationStub(pos, builder -> {
            builder.m_142679_(new RogueCavePiece(ctx.f_226625_(), templateId, origin, rotation,
                    pivot, isRuined(pieceSeed), pieceSeed, RogueCavePiece.CaveKind.CAVERN, GROUND_OFFSET));
            // The stele gets the plate position and a vertical range running from the level's
            // minimum Y to one below its maximum build height.
            if (surfaceClueAllowed) builder.m_142679_(new XuanyuanStelePiece(
                    plateWorld, ctx.f_226629_().m_141937_(), ctx.f_226629_().m_151558_() - 1));
        }));
    }

    /** 7 in 20 pieces are ruined. */
    public static boolean isRuined(long pieceSeed) {
        return RogueCaveKeys.boundedInt(RogueCaveKeys.derive(pieceSeed, 361941630L), 20) < 7;
    }

    @Override
    public StructureType<?> m_213658_() {
        return ModStructures.XUANYUAN_CAVERN.get();
    }
}
