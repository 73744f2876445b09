/*
 * Picks, for one world position, the block state of a rampart made of a wall, deck edges, rear
 * stairways and towers, or null where the rampart leaves the position alone. at() gives the towers
 * first claim, then the deck terrace band from TaotieDeckPattern, then the wall body, and last the
 * rear stairways; the first non-null answer wins. Each tower is an elliptical masonry base with a
 * notched parapet, carrying a two-storey timber frame under a lower and a top roof. Roof heights
 * come from tables in half blocks, filled once in the static initializer and only read afterwards.
 */
package com.teldavo.cultivation.worldgen.beast;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * Wall body, deck edges, rear stairways and towers of the Taotie rampart.
 */
final class TaotieRampart {

    /**
     * X centres of the towers along the wall; index t matches towerDecks[t] in at(), so that array
     * needs at least four entries in this order.
     */
    static final int[] TOWERS = {-204, -112, 112, 204};

    private static BlockState block(Block block) {
        return block.m_49966_();
    }

    private static BlockState stair(Block block, Direction facing) {
        return block.m_49966_().m_61124_(StairBlock.f_56841_, facing);
    }

    static BlockState at(TaotieRegion.Patch p, int x, int y, int z,
                         int deck, int[] towerDecks, int ground) {
        // Offset across the wall from its centre line at this x; a positive value is the rear
        // side, where the stairways descend.
        int dz = z - p.wallZ(x);
        int ax = Math.abs(x);
        for (int t = 0; t < TOWERS.length; t++) {
            // Tower z is measured from the wall line at the tower's own centre, so a tower keeps
            // its ellipse where the wall bends; world x and z are passed on for the masonry
            // choice.
            BlockState m = tower(x - TOWERS[t], y, z - p.wallZ(TOWERS[t]),
                    towerDecks[t], x, z);
            if (m != null) return m;
        }

        // Terrace band: 14 to 21 blocks from the centre line and three below to four above the
        // deck.
        if (ax <= 236 && Math.abs(dz) >= 14 && Math.abs(dz) <= 21
                && y >= deck - 3 && y <= deck + 4) {
            // True within three blocks of x = 30 or x = -30 on the rear side, where a stairway
            // meets the deck.
            boolean rearEntry = dz > 0 && Math.abs(Math.abs(x) - 30) <= 3;
            if (rearEntry && y > deck) {
                return block(Blocks.f_50016_);
            }
            // The pattern is also sampled against the wall line at x - 1, so a terrace still shows
            // where the wall line shifts between adjacent columns; a transition result of
            // Blocks.f_50681_ is never taken.
            if (!rearEntry && (y > deck || Math.abs(dz) > 16)) {
                BlockState terrace = TaotieDeckPattern.at(p, x, y - deck, dz);
                BlockState transition = TaotieDeckPattern
                        .at(p, x, y - deck, z - p.wallZ(x - 1));
                if (terrace != null && !terrace.m_60795_()) return terrace;
                if (transition != null && !transition.m_60795_()
                        && !transition.m_60713_(Blocks.f_50681_)) {
                    return transition;
                }
            }
        }
        if (ax <= 236 && y >= 58 && y <= deck + 4) {
            // Half-width widens by one block for every full ten blocks below the deck; with deck
            // 90 and y 60 it is 16 + 30 / 10 = 19.
            int half = half(deck, y);
            if (Math.abs(dz) <= half) {
                if (y < deck) {
                    // The two outermost rings count as edge, which body() uses for its banding and
                    // panels.
                    return body(x, deck - y, Math.abs(dz) >= half - 1, x, y, z);
                }
                if (y == deck) {
                    // Top step of a rear stairway; it faces north, like the steps below it.
                    if (dz == 16 && Math.abs(Math.abs(x) - 30) <= 3) {
                        return stair(Blocks.f_50194_, Direction.NORTH);
                    }
                    // Where the neighbouring deck is lower, the deck edge becomes a stair facing
                    // that neighbour, so the step is one stair high.
                    if (deck > p.deck(x - 1)) {
                        return stair(Blocks.f_50194_, Direction.EAST);
                    }
                    if (deck > p.deck(x + 1)) {
                        return stair(Blocks.f_50194_, Direction.WEST);
                    }
                    return TaotieDeckPattern.at(p, x, 0, dz);
                }
                // Above the deck, |dz| == 16 is the row handed to TaotieDeckPattern, except at
                // rear entries; every other cell inside the half-width gets Blocks.f_50016_.
                if (Math.abs(dz) == 16) {
                    if (dz > 0 && Math.abs(Math.abs(x) - 30) <= 3) {
                        return block(Blocks.f_50016_);
                    }
                    BlockState terrace = TaotieDeckPattern.at(p, x, y - deck, dz);
                    return terrace == null ? block(Blocks.f_50016_) : terrace;
                }
                return block(Blocks.f_50016_);
            }
        }

        if ((Math.abs(x - 30) <= 3 || Math.abs(x + 30) <= 3)
                && dz >= 17 && dz <= 59) {
            // The stair drops one block per block outward; with deck 90 and dz 20 its top is at
            // 86.
            int surface = deck - (dz - 16);
            // Once the slope has reached the ground, the stairway leaves the column to other code.
            if (surface <= ground) return null;
            // The column is filled from above ground up to the step, then cleared up to four above
            // the deck.
            if (y <= surface && y > ground) {
                return y == surface ? stair(Blocks.f_50194_, Direction.NORTH)
                        : block(Blocks.f_50222_);
            }
            if (y <= deck + 4 && y > surface) {
                return block(Blocks.f_50016_);
            }
        }
        return null;
    }

    /**
     * Integer division makes the width grow in steps of ten rows, not smoothly.
     */
    static int half(int deck, int y) {
        return 16 + Math.max(0, deck - y) / 10;
    }

    static BlockState body(int x, int below, boolean edge, int wx, int y, int wz) {
        // Runs in a 24-block cycle along x; loop is 0 at x = -6, 18 and 42.
        int loop = Math.floorMod(x + 6, 24);
        // Banding rows on the face: two and six below the deck and every twelfth row.
        if (edge && (below == 2 || below == 6 || below % 12 == 0)) {
            return block(Blocks.f_50387_);
        }
        // A four-wide, nine-high panel on the face every 24 blocks, bordered with Blocks.f_50225_
        // and filled with Blocks.f_50735_.
        if (edge && loop <= 3 && below >= 10 && below <= 18) {
            if (loop == 0 || loop == 3 || below == 10 || below == 18) {
                return block(Blocks.f_50225_);
            }
            return block(Blocks.f_50735_);
        }
        return block(masonry(wx, y, wz));
    }

    /**
     * Stair of the same block the wall uses for deck steps, facing the given uphill side.
     */
    static BlockState riser(Direction uphill) {
        return stair(Blocks.f_50194_, uphill);
    }

    /**
     * Uses the tower-relative coordinates for the masonry choice as well.
     */
    static BlockState tower(int dx, int y, int dz, int deck) {
        return tower(dx, y, dz, deck, dx, dz);
    }

    private static BlockState tower(int dx, int y, int dz, int deck, int wx, int wz) {
        int a = Math.abs(dx);
        int b = Math.abs(dz);
        int above = y - deck;
        // Bounding box outside of which the tower claims nothing.
        if (a > 31 || b > 29 || y < 58 || above > 35) {
            return null;
        }

        // Ellipse with semi-axes 21 along x and 24 along z; values of 1.0 or less lie inside the
        // tower.
        double shell = a * a / 441.0 + b * b / 576.0;
        // Below the deck the allowed shell grows by 0.014 per block, so the base flares; ten
        // blocks down the limit is 1.14.
        if (above <= 0 && shell <= 1.0 + Math.max(0, -above) * 0.014) {
            if (above == 0) {
                return block(Blocks.f_50470_);
            }
            // Outer band of the base; it gets the same banding rows as the wall face, using
            // negative heights.
            boolean binding = shell > 0.88 + Math.max(0, -above) * 0.014;
            return block(binding && (above == -2 || above == -6 || above % 12 == 0)
                    ? Blocks.f_50387_ : masonry(wx, y, wz));
        }

        if (above >= 1 && above <= 3 && shell > 0.87 && shell <= 1.0) {
            // Gap in the parapet where |dz| < 5, at the ends of the long x axis.
            if (b < 5) return block(Blocks.f_50016_);
            // Angle around the ellipse cut into buckets of 1/22.5 radian; every third bucket is a
            // buttress, which keeps its block at height 1 while other buckets hold their block at
            // heights 1 and 2.
            int salient = (int) Math.floor(Math.atan2(dz / 24.0, dx / 21.0) * 22.5);
            boolean buttress = Math.floorMod(salient, 3) == 0;
            if (above == 1) {
                return buttress ? block(Blocks.f_50411_)
                        : block(Blocks.f_50222_);
            }
            if (above == 2 && !buttress) return block(Blocks.f_50411_);
            return block(Blocks.f_50016_);
        }

        // Upper storey floor, a 13-by-13 square centred on the tower.
        if (above == 12 && a <= 6 && b <= 6) {
            return block(Blocks.f_50745_);
        }

        BlockState frame = timber(dx, dz, above);
        // Timber is dropped wherever it would rise through the top roof surface or, outside the
        // 6-by-6 core, the lower roof surface.
        if (frame != null && above >= 13 && a <= 9 && b <= 11
                && above * 2 >= ROOF_TOP[1][a][b]) {
            frame = null;
        }
        if (frame != null && above < 12 && a <= 13 && b <= 16
                && (a > 6 || b > 6) && above * 2 >= ROOF_TOP[0][a][b]) {
            frame = null;
        }

        BlockState roof;
        // The top roof is tried before the lower roof, so it wins where both cover a cell.
        roof = roof(a, b, dx, dz, above, true);
        if (roof != null) return roofOnTimber(roof, frame);
        roof = roof(a, b, dx, dz, above, false);
        if (roof != null) return roofOnTimber(roof, frame);

        if (frame != null) return frame;
        // Remaining air inside the tower's ellipse bounds above the deck is cleared.
        if (above > 0 && a <= 21 && b <= 24) return block(Blocks.f_50016_);
        return null;
    }

    /**
     * Tile heights in half blocks indexed by distance from the eave, for alternating channel and
     * rib rows; ribs stand one half block higher or more.
     */
    private static final int[] TILE_CHANNEL = {23, 23, 24, 24, 24, 26, 27, 28, 30, 31};
    private static final int[] TILE_RIB = {24, 24, 25, 25, 26, 27, 28, 30, 31, 32};
    /**
     * Spreads the short lower-roof slope over distances 0 to 6, going up to 9.
     */
    private static final int[] SHORT_SLOPE = {0, 2, 3, 5, 6, 8, 9};

    private static BlockState roof(int a, int b, int dx, int dz, int above, boolean top) {
        int hx = top ? 9 : 13;
        int hz = top ? 11 : 16;
        if (a > hx || b > hz) return null;

        // Ridge ornament on the top roof's centre line, rising to above 24 at |dz| 3.
        if (top && a == 0 && b <= 3) {
            if (above == 21 || above == 22) return block(Blocks.f_50387_);
            if (above == 23) return b == 3 ? block(Blocks.f_50222_)
                    : block(Blocks.f_50411_);
            if (b == 3 && above == 24) return block(Blocks.f_50411_);
        }
        // The lower roof has a hole over the 6-by-6 core where the upper storey stands.
        if (!top && a <= 6 && b <= 6) return null;

        int surface = ROOF_TOP[top ? 1 : 0][a][b];
        boolean hip = hip(a, b, top);
        // When a non-hip surface ends flush on a full block and the neighbour toward the eave is
        // lower, a stair facing the ridge smooths the step instead of a full block.
        if (!hip && (surface & 1) == 0 && above * 2 + 2 == surface) {
            boolean shortEdge = sideFace(a, b, top);
            int next = surface(a + (shortEdge ? 1 : 0), b + (shortEdge ? 0 : 1), top);
            if (next >= 0 && next < surface) {
                Direction uphill = shortEdge ? (dx > 0 ? Direction.WEST : Direction.EAST)
                        : (dz > 0 ? Direction.NORTH : Direction.SOUTH);
                return stair(Blocks.f_152590_, uphill);
            }
        }

        // Depth of roof mass under the surface, from the precomputed lower bound.
        int thickness = surface - ROOF_BOTTOM[top ? 1 : 0][a][b];
        return roofShell(above, surface, thickness,
                hip ? Blocks.f_50387_ : Blocks.f_152589_, hip
                        ? Blocks.f_50602_ : Blocks.f_152591_);
    }

    private static boolean hip(int a, int b, boolean top) {
        if (top) return b >= 2 && a == b - 2;
        // Lower-roof hip follows a line of slope 0.7 from the core corner; at b = 10 it covers a 8
        // to 9.
        int front = 6 + (int) Math.round(Math.max(0, b - 6) * 7.0 / 10.0);
        int previous = 6 + (int) Math.round(Math.max(0, b - 7) * 7.0 / 10.0);
        return b >= 7 && a >= previous && a <= front;
    }

    private static boolean sideFace(int a, int b, boolean top) {
        // Tells which face a cell lies on: the face sloping along x, or the one sloping along z.
        return top ? a > b - 2 : (a - 6) * 10 > (b - 6) * 7;
    }

    /**
     * Returns -1 outside the roof; the lower core reports 26 so its neighbours still get a lower
     * bound.
     */
    private static int surface(int a, int b, boolean top) {
        int hx = top ? 9 : 13;
        int hz = top ? 11 : 16;
        if (a > hx || b > hz) return -1;
        if (!top && a <= 6 && b <= 6) return 26;

        // Distance from the eave on each face, capped to the table length.
        int x = top ? Math.min(9, hx - a) : SHORT_SLOPE[Math.min(6, hx - a)];
        int z = Math.min(9, hz - b);
        boolean sideFace = sideFace(a, b, top);
        int slope = sideFace ? x : z;
        // Rib and channel rows alternate along the eave.
        boolean tileRib = (sideFace ? b : a) % 2 == 0;
        // Top roof starts six blocks higher; e.g. top at a 0, b 11 is a rib at slope 0, so 12 + 24
        // = 36 half blocks, 18 blocks above the deck.
        int baseline = top ? 12 : -6;
        int max = tileRib ? TILE_RIB[slope] : TILE_CHANNEL[slope];
        // Hips stand one half block above a rib, and the outer corner two more.
        if (hip(a, b, top)) {
            max = TILE_RIB[slope] + 1
                    + (a == hx && b == hz ? 2 : 0);
        }
        return baseline + max;
    }

    /** Precomputed top profile and lower bound of each roof mass, in half blocks. */
    private static final int[][][] ROOF_TOP = new int[2][14][17];
    /**
     * The tile tables are declared above this static block, which Java runs in textual order, so
     * surface() can read them here.
     */
    private static final int[][][] ROOF_BOTTOM = new int[2][14][17];
    static {
        for (int t = 0; t < 2; t++) {
            for (int a = 0; a < 14; a++) {
                for (int b = 0; b < 17; b++) {
                    boolean top = t == 1;
                    int surface = surface(a, b, top);
                    ROOF_TOP[t][a][b] = surface;
                    // Default depth is one block, two on hips and two and a half at the hip
                    // corner.
                    int clearance = surface
                            - (hip(a, b, top) ? (a == (top ? 9 : 13)
                            && b == (top ? 11 : 16) ? 5 : 4) : 2);
                    // The bottom is lowered to one half block under the lowest of the four
                    // neighbours, so steep steps leave no gap; abs mirrors the neighbour across
                    // the centre line.
                    for (int neighbor : new int[]{
                            surface(a + 1, b, top),
                            surface(Math.abs(a - 1), b, top),
                            surface(a, b + 1, top),
                            surface(a, Math.abs(b - 1), top)}) {
                        if (neighbor >= 0) clearance = Math.min(clearance, neighbor - 1);
                    }
                    ROOF_BOTTOM[t][a][b] = clearance;
                }
            }
        }
    }

    /** Top slabs that sit on timber are filled out to full blocks. */
    private static BlockState roofOnTimber(BlockState roof, BlockState structure) {
        // Slab and full-block pairs here match those that roof() passes to roofShell().
        if (structure == null || !(roof.m_60734_() instanceof SlabBlock)
                || roof.m_61143_(SlabBlock.f_56353_) != SlabType.TOP) {
            return roof;
        }
        if (roof.m_60713_(Blocks.f_152591_)) return block(Blocks.f_152589_);
        if (roof.m_60713_(Blocks.f_50602_)) return block(Blocks.f_50387_);
        return roof;
    }

    private static BlockState log(Direction.Axis axis) {
        return block(Blocks.f_50004_).m_61124_(RotatedPillarBlock.f_55923_, axis);
    }

    /**
     * Post positions, mirrored into all four quadrants, for the top or lower storey.
     */
    private static boolean post(int dx, int dz, boolean top) {
        int a = Math.abs(dx);
        int b = Math.abs(dz);
        return top
                ? (a == 4 && (b == 0 || b == 4)) || (b == 4 && a == 0)
                : (b == 11 && (a == 0 || a == 4 || a == 8)) || (a == 8 && b == 6);
    }

    /** Two-storey timber frame of the tower pavilion. */
    private static BlockState timber(int dx, int dz, int above) {
        int a = Math.abs(dx);
        int b = Math.abs(dz);
        // Corner posts at |dx| = |dz| = 4 run through both storeys.
        if (a == 4 && b == 4 && above >= 1 && above <= 11) {
            return block(Blocks.f_50009_);
        }
        // Ring of beams under the upper floor, along the |dx| or |dz| = 4 lines and along dx = 0.
        if (above == 11 && a <= 6 && b <= 6 && (a == 4 || b == 4 || a == 0)) {
            return log(b == 4 ? Direction.Axis.X : Direction.Axis.Z);
        }

        // Top storey is checked first; each storey covers its floor + 1 to beam + 3.
        for (int t = 1; t >= 0; t--) {
            boolean top = t == 1;
            int floor = top ? 12 : 0;
            int hx = top ? 4 : 8;
            int hz = top ? 4 : 11;
            int beam = top ? 17 : 7;
            if (above <= floor || above > beam + 3) continue;
            if (above <= beam && post(dx, dz, top)) return block(Blocks.f_50009_);
            // Beams along the frame's edges and cross lines, laid along the edge they follow.
            if (above == beam && a <= hx && b <= hz) {
                if (b == hz || b == (top ? 0 : 6)) return log(Direction.Axis.X);
                if (a == hx || a == (top ? 0 : 4)) return log(Direction.Axis.Z);
            }
            if (above > beam && above <= beam + 2 && post(dx, dz, top)) {
                return block(Blocks.f_50009_);
            }
            if (above == beam + 2 && a <= hx && b <= hz && (a == hx || b == hz)) {
                return log(a == hx ? Direction.Axis.Z : Direction.Axis.X);
            }
            // Upside-down stair brackets one block below and above the beam, facing the
            // neighbouring post; the first side in the horizontal plane's order wins.
            if (above == beam - 1 || above == beam + 1) {
                for (Direction side : Direction.Plane.HORIZONTAL) {
                    if (post(dx + side.m_122429_(), dz + side.m_122431_(), top)) {
                        return stair(Blocks.f_50373_, side)
                                .m_61124_(StairBlock.f_56842_, Half.TOP);
                    }
                }
            }
            // Railing two blocks outside the frame at floor + 1, with openings where |dx| or |dz|
            // is 2 or less; the first connection pair is set on the rails at |dx| = hx + 2, the
            // second on those at |dz| = hz + 2, and both at the corners.
            if (above == floor + 1
                    && ((a == hx + 2 && b <= hz + 2)
                    || (b == hz + 2 && a <= hx + 2))
                    && a > 2 && b > 2) {
                return block(Blocks.f_50483_).m_61124_(FenceBlock.f_52309_, a == hx + 2)
                        .m_61124_(FenceBlock.f_52311_, a == hx + 2)
                        .m_61124_(FenceBlock.f_52312_, b == hz + 2)
                        .m_61124_(FenceBlock.f_52310_, b == hz + 2);
            }
        }
        return null;
    }

    private static BlockState roofShell(int above, int surface,
                                        int thickness, Block full, Block slab) {
        // Intersects the cell's half-block span [above*2, above*2 + 2] with the roof mass [surface
        // - thickness, surface]; at above 15, surface 31 and thickness 2 the overlap is 30 to 31,
        // a bottom slab.
        int include = surface - thickness;
        int lower = Math.max(above * 2, include);
        int upper = Math.min(above * 2 + 2, surface);
        if (upper <= lower) return null;
        if (upper - lower == 2) return block(full);
        return block(slab).m_61124_(SlabBlock.f_56353_,
                lower == above * 2 ? SlabType.BOTTOM : SlabType.TOP);
    }

    private static Block masonry(int x, int y, int z) {
        // Position hash that picks Blocks.f_50224_ when the sum is a multiple of 47; at (0, 0, 47)
        // the sum is 47.
        return Math.floorMod(x * 13 + y * 31 + z, 47) == 0
                ? Blocks.f_50224_ : Blocks.f_50222_;
    }
}
