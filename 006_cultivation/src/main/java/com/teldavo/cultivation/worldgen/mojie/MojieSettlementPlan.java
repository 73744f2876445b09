/*
 * Builds one ruined building, wall segment or path tile as a map from offsets around the lot
 * centre to block states, and lays out where those lots sit in a settlement. The constructor runs
 * the ground, body, kiln, container, grass and pruning steps in a fixed order into one
 * insertion-ordered map, so a later put at the same cell replaces an earlier one. Every random
 * choice comes from roll(), which hashes the seed with a position, so the result depends only on
 * kind and seed. layout() uses a seeded java.util.Random instead, so its draws must keep their
 * order.
 */
package com.teldavo.cultivation.worldgen.mojie;

import com.teldavo.cultivation.realmgate.RealmGateRuinPlan;
import com.teldavo.cultivation.registry.ModBlocks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;

/** Deterministic small structures for ruined mojie settlements. */
public final class MojieSettlementPlan {
    /**
     * Kind codes: 0 to 5 are what layout() draws for ordinary lots in settlements 1 and 2; MANOR,
     * WALL and PATH are only placed on purpose.
     */
    public static final int HOUSE = 0, HALL = 1, ALCHEMY = 2, FORGE = 3, ARRAY = 4,
            GARDEN = 5, MANOR = 6, WALL = 7, PATH = 8;

    /** A building offset from the settlement centre, with its kind, rotation and seed. */
    public record Lot(int x, int z, int kind, int turn, long seed) { }

    /**
     * Later steps overwrite earlier ones here, and pruneFloating() relies on every entry,
     * including grass and containers, being present before it runs.
     */
    private final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
    /**
     * Cells holding a chest or barrel, which containers() exposes.
     */
    private final Set<BlockPos> boxes = new LinkedHashSet<>();
    private final long seed;
    /**
     * rx and rz are half-extents, so the footprint is (2rx+1) by (2rz+1): 19 by 17 for MANOR, 15
     * by 15 for HALL, 11 by 13 for the other buildings.
     */
    public final int kind, rx, rz;

    public MojieSettlementPlan(int kind, long seed) {
        this.kind = kind;
        this.seed = seed;
        this.rx = kind == MANOR ? 9 : kind == HALL ? 7 : kind == WALL ? 4 : kind == PATH ? 2 : 5;
        this.rz = kind == MANOR ? 8 : kind == HALL ? 7 : kind == WALL ? 2 : kind == PATH ? 2 : 6;
        // Walls and paths have their own ground, with no floor, containers, grass or pruning.
        if (kind == WALL) { wall(); return; }
        if (kind == PATH) { path(); return; }
        floor();
        switch (kind) {
            case ARRAY -> array();
            case GARDEN -> garden();
            default -> house();
        }
        // The kiln is built after house(), so its blocks replace any house blocks in the centre 5
        // by 5.
        if (kind == ALCHEMY) kiln(false);
        if (kind == FORGE) kiln(true);
        // Chest at (-rx+2, 1, -rz+2): HOUSE gets one on 3 rolls in 4, and every other kind except
        // GARDEN always gets one.
        if (kind != GARDEN && (kind != HOUSE || roll(0, 81, 0, 4) != 0)) box(-rx + 2, 1, -rz + 2, false);
        // && binds tighter than ||, so MANOR always gets a barrel and HALL gets one on half its
        // rolls.
        if (kind == MANOR || kind == HALL && roll(0, 82, 0, 2) == 0) box(rx - 2, 1, -rz + 2, true);
        overgrowth();
        // Pruning runs last so cells cut off by breaches or skipped supports are dropped after
        // everything has been placed.
        pruneFloating();
    }

    public Map<BlockPos, BlockState> blocks() { return Collections.unmodifiableMap(blocks); }

    public Set<BlockPos> containers() { return Collections.unmodifiableSet(boxes); }
    /** Bounded position-seeded noise, independent of placement order. */
    public int noise(int x, int y, int z, int bound) { return roll(x, y, z, bound); }

    /** Position-seeded noise, independent of placement order. */
    private int roll(int x, int y, int z, int bound) {
        // The y argument also works as a salt: callers pass fixed constants such as 71, 44 or 31
        // so different decisions at one column hash different inputs.
        return Math.floorMod(RealmGateRuinPlan.mix(seed ^ new BlockPos(x, y, z).m_121878_()), bound);
    }

    private void put(int x, int y, int z, Block block) { put(x, y, z, block.m_49966_()); }

    private void put(int x, int y, int z, BlockState state) { blocks.put(new BlockPos(x, y, z), state); }

    /**
     * Rolls 0 to 4 give mojie bricks, 5 to 7 the second block and 8 to 9 the third, so about half
     * of all stone is bricks.
     */
    private Block stone(int x, int y, int z) {
        int pick = roll(x, y, z, 10);
        return pick < 5 ? MojieContent.BRICKS.get() : pick < 8 ? Blocks.f_152594_ : Blocks.f_152551_;
    }

    private Block soil(int x, int z) { return roll(x, 91, z, 3) == 0 ? MojieContent.LOAM.get() : MojieContent.MOSS.get(); }

    private void floor() {
        for (int x = -rx; x <= rx; x++) for (int z = -rz; z <= rz; z++) {
            boolean edge = Math.abs(x) == rx || Math.abs(z) == rz;
            // Edge cells become soil when the roll is below 7 (7 in 10), and inner cells when it
            // is below 4 (4 in 10). Gardens are all soil.
            put(x, 0, z, kind == GARDEN || roll(x, 71, z, 10) < (edge ? 7 : 4) ? soil(x, z) : stone(x, 0, z));
        }
    }

    /**
     * The seed's parity picks the x side of the broken corner and the parity of seed/3 picks the z
     * side. For rx 5, rz 6 and both even, the corner is (4, 5) and every cell with |x-4|+|z-5| < 5
     * counts as breached.
     */
    private boolean breach(int x, int z) {
        int bx = Math.floorMod(seed, 2) == 0 ? rx - 1 : -rx + 1;
        int bz = Math.floorMod(seed / 3, 2) == 0 ? rz - 1 : -rz + 1;
        return Math.abs(x - bx) + Math.abs(z - bz) < 5;
    }

    private void house() {
        int h = kind == MANOR ? 7 : kind == HALL ? 6 : 4;
        for (int x = -rx + 1; x < rx; x++) for (int z = -rz + 1; z < rz; z++) if (Math.abs(x) == rx - 1
                || Math.abs(z) == rz - 1) {
            // This leaves a three-wide doorway at |x| ≤ 1 in the +z wall.
            if (z == rz - 1 && Math.abs(x) <= 1 || breach(x, z)) continue;
            // For HOUSE (h 4) the height is 3, 2, 1 or 1 depending on the roll, so walls slump
            // unevenly below the beam line.
            int height = Math.max(1, h - 1 - roll(x, 44, z, 4));
            // Wall cells at y 3 with |x| a multiple of 3 stay open as windows.
            for (int y = 1; y <= height; y++) if (y != 3 || Math.abs(x) % 3 != 0) put(x, y, z, stone(x, y, z));
        }
        // Six posts at the corners and wall midpoints. The post at (0, rz-1) stands in the
        // doorway. Breached posts keep only their brick base.
        for (int x : new int[] { -rx + 1, 0, rx - 1 }) for (int z : new int[] { -rz + 1, rz - 1 }) {
            int height = breach(x, z) ? 1 : h;
            put(x, 1, z, MojieContent.BRICKS.get());
            for (int y = 2; y <= height; y++) put(x, y, z, MojieContent.LOG.get());
        }
        // Timber beams along the top of the walls.
        for (int z : new int[] { -rz + 1, rz - 1 }) for (int x = -rx + 1; x < rx; x++) if (!breach(x, z))
            put(x, h, z, MojieContent.LOG.get().m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.X));
        // These z-running beams are placed after the x-running ones, so they win where the two
        // cross.
        for (int x : new int[] { -rx + 1, 0, rx - 1 }) for (int z = -rz + 1; z < rz; z++) if (!breach(x, z))
            put(x, h, z, MojieContent.LOG.get().m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Z));
        // The x > 0, z > 0 quarter and about one cell in 29 are left open. The rise peaks at z =
        // 0; for rz 6, the eave at z = ±6 has rise 0 and the ridge has rise 2, level with z = ±1.
        for (int x = -rx; x <= rx; x++) for (int z = -rz; z <= rz; z++) {
            if (breach(x, z) || x > 0 && z > 0 || roll(x, 31, z, 29) == 0) continue;
            int rise = (rz - Math.max(1, Math.abs(z))) / 2;
            int y = h + 1 + rise;
            // The eave rows at |z| = rz use one block, and each of their four corners gets a
            // different block with the eave block stacked on top.
            if (Math.abs(z) == rz) {
                put(x, y, z, Math.abs(x) == rx ? Blocks.f_152589_ : Blocks.f_152591_);
                if (Math.abs(x) == rx) put(x, y + 1, z, Blocks.f_152591_);
            } else if (z == 0) {
                put(x, y, z, Blocks.f_152555_);
            } else put(x, y, z, Blocks.f_152590_.m_49966_().m_61124_(StairBlock.f_56841_,
                        z < 0 ? Direction.SOUTH : Direction.NORTH));
            // Every non-ridge roof cell gets a filler block beneath it, so stepped rows stay
            // closed from below.
            if (z != 0) put(x, y - 1, z, Blocks.f_152559_);
        }
        // Debris lies on about one in four breached interior floor cells.
        for (int x = -rx + 1; x < rx; x++) for (int z = -rz + 1; z < rz; z++) if (breach(x, z)
                && roll(x, 39, z, 4) == 0) put(x, 1, z, Blocks.f_152553_);
        if (kind == MANOR) {
            for (int x = -3; x <= 3; x++) for (int z = -3; z <= -1; z++) put(x, 1, z, MojieContent.BRICKS.get());
            put(0, 2, -2, Blocks.f_152593_); put(-2, 2, -2, Blocks.f_50682_);
        }
        if (kind == HOUSE && roll(1, 33, 1, 2) == 0) put(2, 1, 0, Blocks.f_50348_);
    }

    private void kiln(boolean forge) {
        // The loop covers a 5 by 5 square minus the x > 0, z > 0 quarter.
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) if (x > 0 && z > 0) continue;
            else {
            put(x, 1, z, Blocks.f_152595_);
            // Only the rim cells (|x| or |z| equal to 2) rise, to y 2 or 3, in shale for a forge
            // and bricks otherwise.
            if (Math.abs(x) == 2 || Math.abs(z) == 2) for (int y = 2; y <= 2 + roll(x, 19, z, 2); y++)
                put(x, y, z, forge ? MojieContent.SHALE.get() : MojieContent.BRICKS.get());
        }
        if (forge) {
            put(0, 2, 0, Blocks.f_50324_); put(-2, 4, -2, Blocks.f_50183_); put(-2, 5, -2, Blocks.f_50183_);
        } else {
            put(0, 2, 0, Blocks.f_50256_); put(-2, 4, -2, MojieContent.BRICK_SLAB.get());
        }
        // (1, 1, 2) lies in the quarter the loop skipped, so this block sits alone there.
        put(1, 1, 2, Blocks.f_50733_);
    }

    private void array() {
        // This makes a ring where |x|+|z| is from 4 to 6, clipped to the 9 by 9 square, with the x
        // > 1, z > 0 side left out. About two cells in three carry a rune.
        for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++)
            if (Math.abs(x) + Math.abs(z) >= 4 && Math.abs(x) + Math.abs(z) <= 6 && (x <= 1 || z <= 0)) {
                put(x, 0, z, Blocks.f_152593_); if (roll(x, 44, z, 3) != 0)
                    put(x, 1, z, ModBlocks.FORMATION_RUNE.get());
            }
        put(0, 0, 0, Blocks.f_152595_);
        // Two pillars at (±4, -4) stand outside the ring, because |x|+|z| is 8 there, and are 2 to
        // 4 blocks tall.
        for (int x : new int[] { -4, 4 }) for (int y = 1; y <= 2 + roll(x, 8, 0, 3); y++) put(x, y, -4, stone(x, y, -4));
    }

    private void garden() {
        for (int x = -4; x <= 4; x++) for (int z = -5; z <= 5; z++) {
            // Slab border on |x| = 4 or |z| = 5 with about a third missing. Inside it, only the
            // even columns x = -2, 0, 2 become loam beds, with a bloom on one cell in four.
            if (Math.abs(x) == 4 || Math.abs(z) == 5) { if (roll(x, 12, z, 3) != 0) put(x, 1, z, MojieContent.BRICK_SLAB.get()); }
            else if (x % 2 == 0) { put(x, 0, z, MojieContent.LOAM.get()); if (roll(x, 16, z, 4) == 0)
                put(x, 1, z, MojieContent.BLOOM.get()); }
        }
        put(-3, 1, -4, Blocks.f_50715_);
        if (roll(0, 2, 0, 3) == 0) box(3, 1, -4, true);
    }

    private void wall() {
        // On one seed in four the wall is broken: only the end columns x = ±4 get stone.
        boolean gap = roll(0, 60, 0, 4) == 0;
        for (int x = -4; x <= 4; x++) for (int z = -1; z <= 1; z++) {
            put(x, 0, z, soil(x, z));
            if (gap && Math.abs(x) <= 3) continue;
            // x / 2 truncates toward zero, so columns -1, 0 and 1 share a height and the others
            // pair up. The heights range from 1 to 5.
            int h = Math.max(1, 5 - roll(x / 2, 50, 0, 5));
            for (int y = 1; y <= h; y++) put(x, y, z, stone(x, y, z));
            if (h >= 3 && x % 3 != 0) put(x, h + 1, z, MojieContent.BRICK_WALL.get());
            // Debris falls just outside the 3-wide strip, at z = 2 for the middle row and z = -2
            // otherwise. Pruning keeps it only when it touches the wall through a face.
            if (roll(x, 51, z, 4) == 0) put(x, 1, z == 0 ? 2 : -2, Blocks.f_152553_);
        }
    }

    private void path() {
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
            // On each cell, stone comes up with a roll below 2 (2 in 5), otherwise soil.
            put(x, 0, z, roll(x, 4, z, 5) < 2 ? stone(x, 0, z) : soil(x, z));
            if (Math.abs(x) == 2 && roll(x, 5, z, 3) == 0) put(x, 1, z, MojieContent.GRASS.get());
        }
    }

    /**
     * This overwrites the cell below with bricks and the cell above with a fixed state, replacing
     * whatever earlier steps put there.
     */
    private void box(int x, int y, int z, boolean barrel) {
        put(x, y - 1, z, MojieContent.BRICKS.get());
        put(x, y, z, barrel ? Blocks.f_50618_.m_49966_().m_61124_(BarrelBlock.f_49042_, Direction.UP)
                : Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51478_, Direction.SOUTH));
        put(x, y + 1, z, Blocks.f_50016_);
        boxes.add(new BlockPos(x, y, z));
    }

    /** Scatters short and tall grass on free ground-level cells above soil. */
    private void overgrowth() {
        for (int x = -rx; x <= rx; x++) for (int z = -rz; z <= rz; z++) {
            BlockPos p = new BlockPos(x, 1, z);
            // Only empty cells at y 1 inside the footprint with soil beneath them qualify, and
            // each gets grass on one roll in four.
            if (blocks.containsKey(p) || !MojieTreeFeature.soil(blocks.get(p.m_7495_()))
                    || roll(x, 55, z, 4) != 0) continue;
            boolean tall = roll(x, 56, z, 3) == 0;
            put(x, 1, z, tall ? MojieContent.TALL_GRASS.get() : MojieContent.GRASS.get());
            // A third of the grass is the two-block kind, with its upper half written at y 2.
            if (tall) put(x, 2, z, MojieContent.TALL_GRASS.get().m_49966_()
                        .m_61124_(DoublePlantBlock.f_52858_, DoubleBlockHalf.UPPER));
        }
    }

    /** Removes non-air blocks not connected through faces to the ground layer; air entries are kept. */
    private void pruneFloating() {
        Set<BlockPos> attached = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        // The search starts from every non-air cell at y 0 and spreads through the six face
        // neighbours. Air entries are never entered, so they do not connect anything.
        for (var e : blocks.entrySet()) if (e.getKey().m_123342_() == 0 && !e.getValue().m_60795_()) {
            attached.add(e.getKey()); queue.add(e.getKey());
        }
        while (!queue.isEmpty()) {
            BlockPos p = queue.removeFirst();
            for (Direction dir : Direction.values()) {
                BlockPos next = p.m_121945_(dir);
                BlockState s = blocks.get(next);
                if (s != null && !s.m_60795_() && attached.add(next)) queue.addLast(next);
            }
        }
        // Removing entries keeps the insertion order of the rest.
        blocks.entrySet().removeIf(entry -> !entry.getValue().m_60795_() && !attached.contains(entry.getKey()));
    }

    /**
     * Settlement radii are 32, 50 and 42 for types 0, 1 and 2. They set the wall ring and the road
     * length.
     */
    public static int radius(int settlement) { return settlement == 0 ? 32 : settlement == 1 ? 50 : 42; }

    public static List<Lot> layout(int settlement, long seed) {
        Random r = new Random(seed);
        ArrayList<Lot> out = new ArrayList<>();
        // Lots sit on a 3, 5 or 4 square grid spaced 19 apart and centred on 0. For 4 rows the
        // offset is 3*19/2 = 28, so the grid lines fall at -28, -9, 10 and 29.
        int rows = settlement == 0 ? 3 : settlement == 1 ? 5 : 4, step = 19;
        for (int ix = 0; ix < rows; ix++) for (int iz = 0; iz < rows; iz++) {
            // The cell at (rows/2, rows/2) is skipped before nextInt(6) is drawn, and any other
            // cell is dropped on a 1-in-6 draw.
            if (ix == rows / 2 && iz == rows / 2 || r.nextInt(6) == 0) continue;
            int x = ix * step - (rows - 1) * step / 2 + r.nextInt(3) - 1;
            int z = iz * step - (rows - 1) * step / 2 + r.nextInt(3) - 1;
            // Type 0 draws GARDEN one time in 5 and HOUSE otherwise. The other types draw any kind
            // from HOUSE to GARDEN.
            int kind = settlement == 0 ? (r.nextInt(5) == 0 ? GARDEN : HOUSE) : r.nextInt(6);
            out.add(new Lot(x, z, kind, r.nextInt(4), r.nextLong()));
        }
        if (settlement == 2) {
            // Type 2 clears lots within 15 of the centre for the manor, then clears each of the
            // four points 28 out before placing the alchemy, forge, array and garden lots there.
            out.removeIf(a -> Math.abs(a.x()) < 15 && Math.abs(a.z()) < 15);
            out.add(new Lot(0, 0, MANOR, 0, r.nextLong()));
            int[] kinds = { ALCHEMY, FORGE, ARRAY, GARDEN };
            int[][] at = { { -28, 0 }, { 28, 0 }, { 0, 28 }, { 0, -28 } };
            for (int i = 0; i < 4; i++) {
                int x = at[i][0], z = at[i][1];
                out.removeIf(a -> Math.abs(a.x() - x) < 15 && Math.abs(a.z() - z) < 15);
                out.add(new Lot(x, z, kinds[i], i, r.nextLong()));
            }
        }
        if (settlement == 1) {
            out.add(new Lot(0, 0, MANOR, r.nextInt(4), r.nextLong()));
            int rad = radius(settlement);
            // A ring of WALL lots at -rad on each side, rotated by side: t runs from -45 to 45 in
            // steps of 9, giving 11 lots per side and 44 in all.
            for (int side = 0; side < 4; side++) for (int t = -rad + 5; t <= rad - 5; t += 9) {
                    BlockPos p = RealmGateRuinPlan.rotate(new BlockPos(t, 0, -rad), side);
                    out.add(new Lot(p.m_123341_(), p.m_123343_(), WALL, side, r.nextLong()));
                }
        }
        return List.copyOf(out);
    }
}
