/*
 * Decides whether a gate ruin may generate at a chunk and hands placement to a RealmGateRuinPiece.
 * It probes nine columns around the context's x and z and rejects sites that are underwater, below
 * 64, close to the upper height bound, uneven, or overlapping a resolved sect settlement. It then
 * anchors the piece one below the median height and draws the variant, rotation and plan seed from
 * the context's random source.
 */
package com.teldavo.cultivation.realmgate;

import com.mojang.serialization.Codec;
import com.teldavo.cultivation.registry.ModStructures;
import com.teldavo.cultivation.worldgen.SectSettlementFeature;
import com.teldavo.cultivation.worldgen.rogue.RogueCaveStructureBase;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

public final class RealmGateRuinStructure extends RogueCaveStructureBase {
    public static final Codec<RealmGateRuinStructure> CODEC = m_226607_(RealmGateRuinStructure::new);

    public RealmGateRuinStructure(Structure.StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<Structure.GenerationStub> m_214086_(Structure.GenerationContext context) {
        int x = context.f_226628_().m_151390_(), z = context.f_226628_().m_151393_();
        int[] samples = new int[9];
        int index = 0;
        // Sample a 3x3 grid of dry surface heights; reject water, low ground and rough terrain.
        for (int dx : new int[]{-10, 0, 10}) for (int dz : new int[]{-10, 0, 10}) {
            // Samples lie 10 blocks apart, covering a 21x21 area centred on x and z.
            int surface = surfaceHeight(context, x + dx, z + dz, Heightmap.Types.WORLD_SURFACE_WG);
            int floor = surfaceHeight(context, x + dx, z + dz, Heightmap.Types.OCEAN_FLOOR_WG);
            // Different surface and ocean-floor heights mean something such as water sits above
            // the ground, so the site is rejected.
            if (surface != floor || surface < 64 || surface > context.f_226629_().m_151558_() - 16) {
                return Optional.empty();
            }
            samples[index++] = surface;
        }
        Arrays.sort(samples);
        // After sorting, a spread above 6 rejects the site (70..76 passes, 70..77 fails), and
        // samples[4] is the median of nine, so one outlying column cannot move the anchor.
        if (samples[8] - samples[0] > 6) return Optional.empty();
        BlockPos anchor = new BlockPos(x, samples[4] - 1, z);
        if (SectSettlementFeature.resolvedSectOverlaps(
                context, RealmGateRuinPiece.bounds(anchor), 16)) return Optional.empty();
        // These three draws happen only after every check passes and in this order; reordering
        // them changes which layout a given site produces.
        int variant = context.f_226626_().m_188503_(3);
        int rotation = context.f_226626_().m_188503_(4);
        long seed = context.f_226626_().m_188505_();
        return Optional.of(new Structure.GenerationStub(anchor,
                builder -> builder.m_142679_(
                        new RealmGateRuinPiece(anchor, variant, rotation, seed))));
    }

    @Override
    public StructureType<?> m_213658_() {
        return ModStructures.REALM_GATE_RUIN.get();
    }
}
