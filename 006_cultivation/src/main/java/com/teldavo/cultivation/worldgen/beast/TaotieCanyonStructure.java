/*
 * Decides where a canyon may start and returns a stub that adds a single TaotieCanyonPiece at that
 * anchor. It takes x and z from context.f_226628_() and reads two heightmaps through
 * surfaceHeight. It rejects unsuitable ground and skips sites where SectSettlementFeature reports
 * that the piece bounds overlap.
 */
package com.teldavo.cultivation.worldgen.beast;

import com.mojang.serialization.Codec;
import com.teldavo.cultivation.registry.ModStructures;
import com.teldavo.cultivation.worldgen.SectSettlementFeature;
import com.teldavo.cultivation.worldgen.rogue.RogueCaveStructureBase;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

public final class TaotieCanyonStructure extends RogueCaveStructureBase {

    public static final Codec<TaotieCanyonStructure> CODEC = m_226607_(TaotieCanyonStructure::new);

    public TaotieCanyonStructure(Structure.StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<Structure.GenerationStub> m_214086_(Structure.GenerationContext context) {
        int x = context.f_226628_().m_151390_();
        int z = context.f_226628_().m_151393_();
        int y = surfaceHeight(context, x, z, Heightmap.Types.WORLD_SURFACE_WG);
        int seaFloor = surfaceHeight(context, x, z, Heightmap.Types.OCEAN_FLOOR_WG);
        // Rejected when the surface is below 65 or above 180, or more than 3 blocks above the
        // OCEAN_FLOOR_WG reading.
        if (y < 65 || y - seaFloor > 3 || y > 180) return Optional.empty();
        // Anchor height is clamped to 80–112: a surface at 70 gives 80, and one at 150 gives 112.
        BlockPos anchor = new BlockPos(x, Math.max(80, Math.min(112, y)), z);
        // Skip sites whose bounds overlap sect territory.
        BoundingBox box = TaotieCanyonPiece.bounds(anchor);
        if (SectSettlementFeature.resolvedSectOverlaps(context, box, 24)) return Optional.empty();
        return Optional.of(new Structure.GenerationStub(anchor,
                builder -> builder.m_142679_(new TaotieCanyonPiece(anchor))));
    }

    @Override
    public StructureType<?> m_213658_() {
        return ModStructures.TAOTIE_CANYON.get();
    }
}
