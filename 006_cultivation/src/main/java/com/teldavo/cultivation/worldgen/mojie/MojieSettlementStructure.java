/*
 * Places a ruined settlement on a dry surface column and turns MojieSettlementPlan's lots into
 * pieces. Each lot is kept only if its centre and four footprint corners have valid surfaces close
 * to the settlement centre's height. The whole settlement is dropped if too few buildings survive.
 * Two road rows are then filled in around the kept buildings, and the road pieces come before the
 * buildings in the returned list.
 */
package com.teldavo.cultivation.worldgen.mojie;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.teldavo.cultivation.registry.ModStructures;
import com.teldavo.cultivation.worldgen.rogue.RogueCaveStructureBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

public final class MojieSettlementStructure extends RogueCaveStructureBase {
    /**
     * The serialized form adds a settlement type field, limited to 0 to 2, to the base structure
     * settings.
     */
    public static final Codec<MojieSettlementStructure> CODEC = RecordCodecBuilder.create(i -> i.group(
            m_226567_(i), Codec.intRange(0, 2).fieldOf("settlement").forGetter(s -> s.settlement)
    ).apply(i, MojieSettlementStructure::new));
    private final int settlement;

    public MojieSettlementStructure(Structure.StructureSettings settings, int kind) {
        super(settings);
        this.settlement = kind;
    }

    @Override
    protected Optional<Structure.GenerationStub> m_214086_(Structure.GenerationContext c) {
        int x = c.f_226628_().m_151390_();
        int z = c.f_226628_().m_151393_();
        long seed = c.f_226626_().m_188505_();
        int centre = height(c, x, z);
        // A rejected centre column yields no stub, so nothing is generated.
        if (centre < 0) return Optional.empty();
        return Optional.of(new Structure.GenerationStub(new BlockPos(x, centre, z), builder ->
                pieces(c, x, z, centre, seed).forEach(builder::m_142679_)));
    }

    private List<MojieSettlementPiece> pieces(Structure.GenerationContext c, int x, int z, int centre, long seed) {
        List<MojieSettlementPiece> buildings = new ArrayList<>();
        for (MojieSettlementPlan.Lot lot : MojieSettlementPlan.layout(settlement, seed)) {
            int px = x + lot.x(), pz = z + lot.z();
            int h = height(c, px, pz);
            // Lots more than 22 blocks above or below the centre height are skipped.
            if (h < 0 || Math.abs(h - centre) > 22) continue;
            // Corners are sampled at ±r: 9 for a manor, 4 for a wall and 6 for everything else.
            int r = lot.kind() == MojieSettlementPlan.MANOR ? 9
                    : lot.kind() == MojieSettlementPlan.WALL ? 4 : 6;
            int lo = h, hi = h;
            boolean valid = true;
            for (int[] d : new int[][]{{-r, -r}, {r, -r}, {-r, r}, {r, r}}) {
                int y = height(c, px + d[0], pz + d[1]);
                if (y < 0) { valid = false; break; }
                lo = Math.min(lo, y);
                hi = Math.max(hi, y);
            }
            if (!valid || hi - lo > 8) continue;
            // The base y is one below the middle of the lowest and highest samples. For example,
            // heights 64, 66, 70 and 65 give a spread of 6, which is accepted, and a base of 67 -
            // 1 = 66.
            buildings.add(new MojieSettlementPiece(new BlockPos(px, (lo + hi) / 2 - 1, pz),
                    lot.kind(), lot.turn(), lot.seed()));
        }
        long houses = buildings.stream()
                .filter(p -> p.kind() != MojieSettlementPlan.WALL).count();
        // At least 4, 12 or 6 non-wall pieces must survive for types 0, 1 and 2, and type 2 also
        // needs its manor. Otherwise the settlement has no pieces.
        if (houses < (settlement == 0 ? 4 : settlement == 1 ? 12 : 6)
                || settlement == 2 && buildings.stream()
                .noneMatch(p -> p.kind() == MojieSettlementPlan.MANOR)) return List.of();
        ArrayList<MojieSettlementPiece> roads = new ArrayList<>();
        int rad = MojieSettlementPlan.radius(settlement) - 5;
        // Road tiles go every 5 blocks along x at z = ±10 from the centre, running from
        // -(radius-5) to radius-5. A tile is skipped if it lies within 2 blocks of any building's
        // bounds.
        for (int t = -rad; t <= rad; t += 5) for (int side : new int[]{-1, 1}) {
            int px = x + t, pz = z + side * 10;
            if (buildings.stream().anyMatch(p -> p.m_73547_().m_162395_() - 2 <= px
                    && p.m_73547_().m_162399_() + 2 >= px
                    && p.m_73547_().m_162398_() - 2 <= pz
                    && p.m_73547_().m_162401_() + 2 >= pz)) continue;
            int y = height(c, px, pz);
            if (y < 0 || Math.abs(y - centre) > 20) continue;
            // Each road tile's seed mixes the settlement seed with its own position, so
            // neighbouring tiles differ.
            roads.add(new MojieSettlementPiece(new BlockPos(px, y - 1, pz),
                    MojieSettlementPlan.PATH, 0, seed ^ new BlockPos(px, y, pz).m_121878_()));
        }
        roads.addAll(buildings);
        return roads;
    }

    private static int height(Structure.GenerationContext c, int x, int z) {
        int worldSurface = surfaceHeight(c, x, z, Heightmap.Types.WORLD_SURFACE_WG);
        int oceanFloor = surfaceHeight(c, x, z, Heightmap.Types.OCEAN_FLOOR_WG);
        // A column is only accepted where the two heightmaps agree, meaning no fluid lies above
        // the ground, and the surface is at least 16 above the lower limit and 24 below the upper
        // one. Any other column returns -1.
        return worldSurface == oceanFloor && worldSurface >= c.f_226629_().m_141937_() + 16
                && worldSurface <= c.f_226629_().m_151558_() - 24 ? worldSurface : -1;
    }

    @Override public StructureType<?> m_213658_() { return ModStructures.MOJIE_SETTLEMENT.get(); }
}
