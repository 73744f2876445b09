/*
 * Decides whether and where to place one ruin. It draws variant, rotation and seed from the
 * context random, builds the plan to learn its size, and samples terrain on a 3x3 grid. It returns
 * a stub that adds a MojieRuinPiece, or empty when the ground fails any check.
 */
package com.teldavo.cultivation.worldgen.mojie;

import com.mojang.serialization.Codec;
import com.teldavo.cultivation.registry.ModStructures;
import com.teldavo.cultivation.worldgen.rogue.RogueCaveStructureBase;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/** 魔界遗迹结构：只在无水、高度适中且足够平坦的地面放置一座随机变体遗迹。 */
public final class MojieRuinStructure extends RogueCaveStructureBase {
    public static final Codec<MojieRuinStructure> CODEC = m_226607_(MojieRuinStructure::new);

    public MojieRuinStructure(Structure.StructureSettings s) { super(s); }

    @Override protected Optional<GenerationStub> m_214086_(GenerationContext ctx) {
        RandomSource r = ctx.f_226626_();
        // The draw order is variant, turn, then seed, so reordering these calls changes every ruin
        // produced for a given world.
        int variant = r.m_188503_(4);
        int turn = r.m_188503_(4);
        long seed = r.m_188505_();
        MojieRuinPlan plan = new MojieRuinPlan(variant, seed);
        // The larger half-width sets the sample spacing. For the fortress that is 15, so samples
        // fall at offsets -15, 0 and 15.
        int half = Math.max(plan.rx, plan.rz);
        int cx = ctx.f_226628_().m_151390_(), cz = ctx.f_226628_().m_151393_();
        int[] ys = new int[9]; int n = 0;
        for (int dx : new int[] {-half, 0, half}) for (int dz : new int[] {-half, 0, half}) {
            int top = surfaceHeight(ctx, cx + dx, cz + dz, Heightmap.Types.WORLD_SURFACE_WG);
            int floor = surfaceHeight(ctx, cx + dx, cz + dz, Heightmap.Types.OCEAN_FLOOR_WG);
            // A top surface that differs from the ocean floor means fluid covers the ground.
            // Heights too near either context bound also reject the site.
            if (top != floor || top < ctx.f_226629_().m_141937_() + 10
                    || top > ctx.f_226629_().m_151558_() - 24) return Optional.empty();
            ys[n++] = top;
        }
        Arrays.sort(ys);
        // After sorting, the first and last entries are the extremes. A spread above 10 blocks
        // counts as too uneven.
        if (ys[8] - ys[0] > 10) return Optional.empty();
        // ys[4] is the median of the nine samples. The origin sits one below it.
        BlockPos origin = new BlockPos(cx, ys[4] - 1, cz);
        return Optional.of(new GenerationStub(origin,
                b -> b.m_142679_(new MojieRuinPiece(origin, variant, turn, seed))));
    }

    @Override public StructureType<?> m_213658_() { return ModStructures.MOJIE_RUIN.get(); }
}
