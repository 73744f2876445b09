/*
 * Places one pit template at a fixed origin, clipped to each chunk, then opens its top to the sky.
 * The air cells of the template's top layer are found once per template and cached. For each such
 * column inside the chunk being generated, every block from just above that layer up to the world
 * surface is set to air. anchor and radius give ShiyuanEncounters the spawn point and the area for
 * the pit's boss.
 */
package com.teldavo.cultivation.worldgen.beast;

import com.teldavo.cultivation.registry.ModStructurePieces;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class ShiyuanPitPiece extends TemplateStructurePiece {
    /**
     * Built fresh on each call, so the bounding box set during postProcess never carries over to
     * another piece's settings.
     */
    private static net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings settings() {
        return new net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings()
                .m_74392_(true)
                .m_74383_(BlockIgnoreProcessor.f_74046_);
    }

    /** Air positions in each template's top layer, cached per template. */
    private static final Map<StructureTemplate, List<BlockPos>> MOUTHS =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Filters the template's air blocks at an unrotated zero origin and keeps those at y equal to
     * height minus one, the top layer; the weak keys let an entry go once its template is no
     * longer referenced.
     */
    private List<BlockPos> mouthColumns() {
        synchronized (MOUTHS) {
            return MOUTHS.computeIfAbsent(f_73656_, t -> t.m_74603_(BlockPos.f_121853_,
                    new net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings(),
                    Blocks.f_50016_).stream()
                    .filter(b -> b.f_74675_().m_123342_() == t.m_163801_().m_123342_() - 1)
                    .map(b -> b.f_74675_().m_7949_()).toList());
        }
    }

    public ShiyuanPitPiece(StructureTemplateManager templates, ResourceLocation id, BlockPos origin) {
        super(ModStructurePieces.SHIYUAN_PIT_PIECE.get(), 0, templates, id,
                id.toString(), settings(), origin);
    }
    /**
     * Rebuilds the piece from saved data with the same placement settings that a fresh piece uses.
     */
    public ShiyuanPitPiece(StructureTemplateManager templates, CompoundTag tag) {
        super(ModStructurePieces.SHIYUAN_PIT_PIECE.get(), tag, templates,
                id -> settings());
    }

    @Override public void m_213694_(WorldGenLevel level, StructureManager manager, ChunkGenerator generator,
            RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos reference) {
        f_73656_.m_230328_(level, f_73658_, reference, settings().m_74381_(box).m_74402_(true), random, 2);
        // Clear the air columns of the top layer up to the surface, within this chunk's box.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (BlockPos local : mouthColumns()) {
            int x = f_73658_.m_123341_() + local.m_123341_(), z = f_73658_.m_123343_() + local.m_123343_();
            // Columns outside this chunk's box are left to the chunk that contains them, because
            // postProcess runs once for each chunk the piece crosses.
            if (x < box.m_162395_() || x > box.m_162399_() || z < box.m_162398_() || z > box.m_162401_()) continue;
            int top = Math.min(level.m_151558_() - 1, level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z));
            // Clearing starts one block above the top-layer air cell, so origin y 50 with height
            // 20 puts the top layer at 69 and clears from 70 to the surface, capped below the
            // build limit.
            for (int y = f_73658_.m_123342_() + local.m_123342_() + 1; y <= top; y++) {
                cursor.m_122178_(x, y, z);
                if (box.m_71051_(cursor)) level.m_7731_(cursor, Blocks.f_50016_.m_49966_(), 2);
            }
        }
    }

    @Override
    protected void m_213704_(String marker, BlockPos local, ServerLevelAccessor level, RandomSource random, BoundingBox box) {
        // Data markers are ignored; the boss is spawned by ShiyuanEncounters.
    }

    public BlockPos anchor() {
        Vec3i size = f_73656_.m_163801_();
        // Horizontal centre of the template, four blocks above its floor.
        return f_73658_.m_7918_(size.m_123341_() / 2, 4, size.m_123343_() / 2);
    }
    public int radius() {
        // Half the larger horizontal size plus two, so a 31 by 25 template gives 15 + 2 = 17.
        return Math.max(f_73656_.m_163801_().m_123341_(), f_73656_.m_163801_().m_123343_()) / 2 + 2;
    }
}
