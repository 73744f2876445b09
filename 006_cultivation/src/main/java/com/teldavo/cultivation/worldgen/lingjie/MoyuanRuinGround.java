package com.teldavo.cultivation.worldgen.lingjie;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Ground work for the ruins after their pieces are placed: the natural ground around each module is
 * sloped down towards the module's floor, and the site's streets are paved.
 */
final class MoyuanRuinGround {

    // How far out the ground still has to be brought to meet a piece.
    private static final int RIM = 6;

    /**
     * Distance from each column around a template to the template's bottom-layer footprint, in the
     * template's own frame. Measured once per template.
     */
    private record Rim(int width, int depth, int[] distances) {

        static Rim measure(StructureTemplate template) {
            // The grid is padded by RIM on every side so columns up to RIM outside the template
            // still get a distance; a 10-wide template gives 10 + 2 * 6 = 22 columns.
            int w = template.m_163801_().m_123341_() + RIM * 2;
            int d = template.m_163801_().m_123343_() + RIM * 2;
            int[] distances = new int[w * d];
            // 100 means "far". It is above any distance this grid can produce, so cells stay at
            // 100 only when the template has no bottom-layer blocks at all.
            Arrays.fill(distances, 100);
            for (StructureTemplate.StructureBlockInfo block : template.m_74603_(BlockPos.f_121853_, new StructurePlaceSettings(), Blocks.f_152551_)) {
                BlockPos p = block.f_74675_();
                if (p.m_123342_() == 0) {
                    // Only blocks at template y 0 count as footprint. Their template-local x and z
                    // are shifted by RIM into the padded grid.
                    distances[(p.m_123343_() + RIM) * w + p.m_123341_() + RIM] = 0;
                }
            }
            // Two sweeps give the Manhattan distance to the footprint.
            for (int i = 0; i < distances.length; i++) {
                // The column test stops the sweep from carrying a row's first cell over from the
                // previous row's last cell. Example: a cell two columns right of and one row below
                // a footprint cell ends at 3.
                if (i % w > 0) distances[i] = Math.min(distances[i], distances[i - 1] + 1);
                if (i >= w) distances[i] = Math.min(distances[i], distances[i - w] + 1);
            }
            for (int i = distances.length - 1; i >= 0; i--) {
                // Mirror of the forward guard: a row's last cell never takes the next row's first
                // cell.
                if (i % w < w - 1) distances[i] = Math.min(distances[i], distances[i + 1] + 1);
                if (i + w < distances.length) distances[i] = Math.min(distances[i], distances[i + w] + 1);
            }
            return new Rim(w, d, distances);
        }

        /** The distance at a template-local column; 100 outside the measured area. */
        int at(int x, int z) {
            // Local coordinates reach down to -RIM; the shift turns them into grid indices.
            x += RIM; z += RIM;
            return x < 0 || z < 0 || x >= width || z >= depth ? 100 : distances[z * width + x];
        }
    }

    /**
     * Measurements are dropped once a template is no longer referenced. WeakHashMap is not
     * thread-safe, so every access goes through the synchronized rim().
     */
    private static final Map<StructureTemplate, Rim> RIMS = new WeakHashMap<>();

    private static synchronized Rim rim(StructureTemplate template) {
        return RIMS.computeIfAbsent(template, Rim::measure);
    }

    /** The blocks the streets are paved with. */
    private static final BlockState[] PAVING = {
        Blocks.f_50334_.m_49966_(), Blocks.f_50222_.m_49966_(), Blocks.f_50224_.m_49966_(),
        Blocks.f_50223_.m_49966_(), Blocks.f_50387_.m_49966_(), Blocks.f_50470_.m_49966_()
    };

    /**
     * How far a column is from the nearest street of the site, measured in the site's own frame;
     * 99 where no street is near.
     */
    static int streetDistance(int wx, int wz, BlockPos seat, Rotation orientation) {
        int dx = wx - seat.m_123341_(), dz = wz - seat.m_123343_();
        Direction right = orientation.m_55954_(Direction.EAST);
        Direction front = orientation.m_55954_(Direction.SOUTH);
        // x is folded to its absolute value, so the street layout is symmetric about the site's
        // axis.
        int x = Math.abs(dx * right.m_122429_() + dz * right.m_122431_());
        int z = dx * front.m_122429_() + dz * front.m_122431_();
        int distance = 99;
        // Two side streets at x = ±20, running from z -40 to 38. Example: a column at x 23, z 0
        // gets distance 3.
        if (z >= -30 - 10 && z <= 26 + 12) distance = Math.abs(x - 20);
        // Central street along the axis, in two stretches: z 15..42 and z -29..-15.
        if ((z >= 15 && z <= 42) || (z >= -29 && z <= -15)) distance = Math.min(distance, x);
        // Cross streets within |x| <= 20 at z -23, 19 and 37.
        if (x <= 20) distance = Math.min(distance, Math.min(Math.abs(z + 29 - 6),
                Math.min(Math.abs(z - 19), Math.abs(z - 37))));
        return distance;
    }

    /**
     * Slopes the ground around each piece towards its floor, then paves the streets. Only columns
     * inside both the clip and the chunk are touched, and never those inside the first piece.
     */
    static void finish(WorldGenLevel level, BoundingBox clip, ChunkPos chunk,
                       PiecesContainer pieces, BlockPos seat, Rotation orientation) {
        // The first piece is taken as the hall; its columns are never sloped or paved. An empty
        // piece list throws here.
        BoundingBox hall = pieces.f_192741_().get(0).m_73547_();
        // Work is limited to the overlap of clip and chunk, so each chunk call writes only its own
        // columns.
        int x0 = Math.max(clip.m_162395_(), chunk.m_45604_());
        int x1 = Math.min(clip.m_162399_(), chunk.m_45608_());
        int z0 = Math.max(clip.m_162398_(), chunk.m_45605_());
        int z1 = Math.min(clip.m_162401_(), chunk.m_45609_());

        // Bring the ground within RIM columns of each piece's footprint down towards its floor.
        for (int i = 1; i < pieces.f_192741_().size(); i++) {
            PoolElementStructurePiece piece = (PoolElementStructurePiece) pieces.f_192741_().get(i);
            BoundingBox b = piece.m_73547_();
            // The area is widened by RIM because the slope reaches RIM columns beyond a piece.
            if (!b.m_71019_(x0 - RIM, z0 - RIM, x1 + RIM, z1 + RIM)) continue;
            StructureTemplate template = MoyuanSectRuins.templateFor(level, seat, orientation, b);
            if (template == null) continue;
            Rim rim = rim(template);
            // The piece's own rotation, not the site orientation, maps world offsets back into the
            // template frame the Rim was measured in.
            Direction right = piece.m_6830_().m_55954_(Direction.EAST);
            Direction front = piece.m_6830_().m_55954_(Direction.SOUTH);
            for (int x = Math.max(x0, b.m_162395_() - RIM); x <= Math.min(x1, b.m_162399_() + RIM); x++) {
                for (int z = Math.max(z0, b.m_162398_() - RIM); z <= Math.min(z1, b.m_162401_() + RIM); z++) {
                    if (hall.m_71019_(x, z, x, z)) continue;
                    int dx = x - piece.m_72646_().m_123341_();
                    int dz = z - piece.m_72646_().m_123343_();
                    int edge = rim.at(dx * right.m_122429_() + dz * right.m_122431_(),
                        dx * front.m_122429_() + dz * front.m_122431_());
                    // Edge 0 lies under the piece itself; beyond RIM the ground is left alone.
                    if (edge == 0 || edge > RIM) continue;
                    BlockPos ground = soilAt(level, x, z);
                    // The floor is one above the box's bottom, the same floor MoyuanRuinPiece
                    // uses.
                    if (ground != null) blend(level, ground, b.m_162396_() + 1, edge);
                }
            }
        }

        // Pave the streets, more sparsely towards their edges.
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                int distance = streetDistance(x, z, seat, orientation);
                if (distance > 2 || hall.m_71019_(x, z, x, z)) continue;
                // The hash depends only on the column and the world seed, so neighbouring chunks
                // agree. The low part decides skipping; the bits from 8 up pick the block.
                long h = Mth.m_14130_(x, 0, z) ^ level.m_7328_();
                // Skip chance is 67%, 18% and 7% at distance 2, 1 and 0, so the street's centre
                // line is paved about 93% of the time.
                if (Math.floorMod(h, 100) < (distance == 2 ? 67 : distance == 1 ? 18 : 7)) continue;
                BlockPos ground = soilAt(level, x, z);
                if (ground != null) level.m_7731_(ground, PAVING[Math.floorMod(h >>> 8, PAVING.length)], 2);
            }
        }
    }

    private static boolean soil(BlockState state) {
        return state.m_204336_(BlockTags.f_144274_) || state.m_204336_(BlockTags.f_13061_)
            || state.m_204336_(BlockTags.f_13029_)
            || state.m_60713_(Blocks.f_49994_) || state.m_60713_(Blocks.f_50129_) || state.m_60713_(Blocks.f_152544_)
            || state.m_60713_(Blocks.f_50352_) || state.m_60713_(Blocks.f_50062_) || state.m_60713_(Blocks.f_50394_)
            || state.m_60713_(Blocks.f_50127_)
            || state.m_60713_(LingjieContent.STONE.get()) || state.m_204336_(BlockTags.f_198156_);
    }

    /**
     * Walks down a column from the surface to the first soil block, passing air, replaceable blocks,
     * blocks in two skipped tags, fluids and blocks without collision; null if anything else comes
     * first.
     */
    static BlockPos soilAt(WorldGenLevel level, int x, int z) {
        int top = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(x, Math.min(top, level.m_151558_() - 1), z);
        // The walk stops above the minimum build height, so a block at that height is never
        // returned.
        while (p.m_123342_() > level.m_141937_()) {
            BlockState state = level.m_8055_(p);
            // Returns an immutable copy, because p keeps moving.
            if (soil(state)) return p.m_7949_();
            if (!state.m_60795_()
                && !state.m_247087_()
                && !state.m_204336_(BlockTags.f_13035_)
                && !state.m_204336_(BlockTags.f_13106_)
                && state.m_60819_().m_76178_()
                && !state.m_60812_(level, p).m_83281_()) break;
            p.m_122173_(Direction.DOWN);
        }
        return null;
    }

    private static void blend(WorldGenLevel level, BlockPos ground, int floor, int edge) {
        int natural = ground.m_123342_();
        // Ground at or below the floor is never raised.
        if (natural <= floor) return;
        // The slope reaches at most RIM columns out, fewer where the ground is only a little above the floor.
        int reach = Math.min(RIM, Math.abs(floor - natural) + 1);
        if (edge > reach) return;
        // Squared weight gives a curved slope. Example: reach 6, natural 6 above the floor; edge 1
        // lands on the floor, and edge 3 has weight (4/6)^2 ≈ 0.44, so it drops round(-2.67) = 3
        // blocks.
        float weight = (float) (reach - edge + 1) / reach;
        int target = natural + Math.round((floor - natural) * weight * weight);
        if (target == natural) return;
        BlockState surface = level.m_8055_(ground);
        BlockPos.MutableBlockPos p = ground.m_122032_();
        // The column is dug from the top. Digging stops at the first non-soil block, and then the
        // surface block is not moved.
        for (int y = natural; y > target; y--) {
            p.m_142448_(y);
            if (!soil(level.m_8055_(p))) return;
            level.m_7731_(p, Blocks.f_50016_.m_49966_(), 2);
        }
        p.m_142448_(target);
        // The old surface block is copied onto the new top, so the lowered ground keeps its
        // surface.
        if (soil(level.m_8055_(p))) level.m_7731_(p, surface, 2);
    }
}
