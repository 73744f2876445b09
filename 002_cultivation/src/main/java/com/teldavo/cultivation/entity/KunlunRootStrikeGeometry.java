package com.teldavo.cultivation.entity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Pure geometry for the descending root strikes: heading updates, thickness over
 * the throw, and the voxel body swept by one movement step.
 *
 * <p>All units are blocks and all directions are unit vectors. A fibre holds a
 * radius of 2.8 for most of its range and settles to 1.8 near the end of it.
 */
public final class KunlunRootStrikeGeometry {

    public static final int MAX_CONCURRENT_STRIKES = 5;
    public static final double RECOMMENDED_SPEED_PER_TICK = 2.0;
    public static final double RECOMMENDED_MAX_RANGE = 512.0;
    /** Distance travelled before a straight shot starts bending downward. */
    public static final double GRAVITY_START_DISTANCE = 16.0;

    private KunlunRootStrikeGeometry() {}

    /** Thickness (radius in blocks) a fibre begins with. */
    private static final double THICKNESS_START = 2.8;
    /** Thickness a fibre settles at by the end of its range. */
    private static final double THICKNESS_END = 1.8;
    /** Progress at which the settle curve starts; below it the fibre holds thicker. */
    private static final double THICKNESS_HOLD = 0.78;
    /** Minimum brush radius. */
    private static final double THICKNESS_MIN = 0.5;
    /** Maximum brush radius. */
    private static final double THICKNESS_MAX = 3.0;

    /** Downward pull added to the heading per step at full ramp. */
    private static final double GRAVITY_PER_TICK = 0.1;
    /** Distance over which the pull ramps in after {@link #GRAVITY_START_DISTANCE}. */
    private static final double GRAVITY_RAMP_DISTANCE = 6.0;
    /** Age in ticks after which the pull ramps in regardless of distance. */
    private static final int GRAVITY_FALLBACK_AGE = 24;
    /** Ticks over which the age-based pull ramps in. */
    private static final double GRAVITY_FALLBACK_RAMP_TICKS = 6.0;
    /** Blend weight toward the steep downward target while plunging. */
    private static final double PLUNGE_BLEND = 0.7;
    /** Horizontal lean kept in the plunge target, relative to a unit drop. */
    private static final double PLUNGE_FORWARD = 0.2;

    /** Maximum noise-driven inset of the fibre surface toward the axis. */
    private static final double SURFACE_BITE = 0.45;
    /** Chance a core cell sprouts one deterministic lump. */
    private static final double LUMP_CHANCE = 0.055;
    /** Lump centre offset, as a fraction of the fibre radius, off the axis. */
    private static final double LUMP_OFFSET_RATIO = 0.55;
    /** Lump sphere radius range, in blocks. */
    private static final double LUMP_RADIUS_MIN = 0.75, LUMP_RADIUS_MAX = 1.00;

    /** Hard ceiling on how far from the segment axis a stamped cell may lie. */
    private static final double BRUSH_REACH_CAP = THICKNESS_MAX;

    private static final double EPSILON = 1.0e-9;

    // ------------------------------------------------------------------
    //  Public API
    // ------------------------------------------------------------------

    /**
     * Every voxel occupied while sweeping from {@code from} to {@code to} at the
     * given thickness, in insertion order.
     *
     * <p>The voxel traversal (Amanatides–Woo) marches cell by cell, so a fast step
     * cannot skip a cell between its endpoints.
     *
     * <p>The body is not a plain cylinder: its surface is noise-jittered and core
     * cells occasionally sprout a deterministic lump. The lateral frame is taken
     * once per stroke, so the per-cell loop needs no extra setup.
     *
     * <p>The result keeps only cells face-connected to the traversed core line, so
     * no floating cells remain.
     */
    public static List<BlockPos> brushCells(Vec3 from, Vec3 to, double radius, long noiseSeed) {
        // Thickness is clamped to 0.5..3.0, so the 1.8..2.8 from thicknessForProgress passes
        // through unchanged.
        double r = clamp(radius, THICKNESS_MIN, THICKNESS_MAX);
        List<BlockPos> through = voxelLine(from, to);
        // The capacity is only a sizing hint. The set removes cells stamped by more than one core
        // cell, and it keeps first-stamp order.
        Set<BlockPos> covered = new LinkedHashSet<>(through.size() * 12);
        // Two orthogonal vectors spanning the cross-section plane, fixed for the
        // whole stroke, so a lump can be placed around the axis.
        Vec3 lateral = lateralAxis(to.m_82546_(from), true);
        Vec3 lateral2 = lateralAxis(to.m_82546_(from), false);
        // Integer reach from the fibre radius, widened one cell for straddling.
        int reach = (int) Math.ceil(Math.min(r, BRUSH_REACH_CAP)) + 1;
        // With r = 2.8 the reach is ceil(2.8) + 1 = 4, so each core cell tests a 9x9x9 box.
        for (BlockPos cell : through) {
            covered.add(cell);
            Vec3 centre = lumpCentre(cell, r, lateral, lateral2, noiseSeed);
            // A lump sits off the axis, so its cell searches one ring further.
            int cellReach = centre == null ? reach : reach + 1;
            stampAround(covered, cell, cellReach, from, to, r, centre, noiseSeed);
        }
        // Pruning drops any cell that is not face-connected to the core line.
        return pruneToCore(covered, through);
    }

    /**
     * Fibre thickness at a point in its throw. It holds 2.8 until 78% of the range,
     * then eases smoothly down to 1.8 at full range.
     *
     * @param travelled distance actually covered from the launch point, in blocks
     * @param maxRange  total throw range, the denominator for progress
     */
    public static double thicknessForProgress(double travelled, double maxRange) {
        // A zero or negative range would divide by zero, so it keeps the start thickness.
        if (maxRange <= EPSILON) {
            return THICKNESS_START;
        }
        // Progress past the range is clamped, so an overshoot stays at the end thickness.
        double t = clamp(travelled / maxRange, 0.0, 1.0);
        if (t <= THICKNESS_HOLD) {
            return THICKNESS_START;
        }
        // past the hold, ease from the start thickness to the end thickness
        double u = (t - THICKNESS_HOLD) / (1.0 - THICKNESS_HOLD);
        // For t = 0.89: u = 0.5 and settle = 0.5, giving 2.8 - 1.0 * 0.5 = 2.3.
        double settle = u * u * (3.0 - 2.0 * u);  // smoothstep
        return THICKNESS_START + (THICKNESS_END - THICKNESS_START) * settle;
    }

    /**
     * The heading of a strike one movement step forward. While plunging it blends
     * toward a steep downward target. Otherwise a straight shot gains downward pull
     * ramped in by distance travelled (16 to 22 blocks) or by age (24 to 30 ticks),
     * whichever is further along.
     *
     * @param dir          current heading (need not be exactly unit length)
     * @param elapsedTicks the strike's age, in ticks
     * @param travelled    distance covered so far, in blocks
     * @param plunging     whether the strike is plunging downward
     * @return the next unit heading
     */
    public static Vec3 advanceDirection(Vec3 dir, int elapsedTicks, double travelled, boolean plunging) {
        Vec3 current = normalize(dir);
        // A zero-length heading normalises to the zero vector, so the strike falls straight down.
        if (current.m_82556_() < EPSILON) {
            return new Vec3(0.0, -1.0, 0.0);
        }
        if (plunging) {
            double horizontal = Math.sqrt(
                    current.f_82479_ * current.f_82479_ + current.f_82481_ * current.f_82481_);
            // For a near-vertical heading there is no horizontal direction to keep, so the target
            // is straight down. Otherwise the target leans 0.2 along the horizontal heading per
            // unit of drop.
            Vec3 drift = horizontal < 1.0e-6
                    ? new Vec3(0.0, -1.0, 0.0)
                    : normalize(new Vec3(
                            current.f_82479_ / horizontal * PLUNGE_FORWARD, -1.0,
                            current.f_82481_ / horizontal * PLUNGE_FORWARD));
            // blend toward the leaning downward target
            return normalize(current.m_82490_(1.0 - PLUNGE_BLEND)
                    .m_82549_(drift.m_82490_(PLUNGE_BLEND)));
        }
        // For example, 19 blocks gives (19 - 16) / 6 = 0.5, and age 27 gives (27 - 24) / 6 = 0.5.
        double progress = clamp((travelled - GRAVITY_START_DISTANCE)
                / GRAVITY_RAMP_DISTANCE, 0.0, 1.0);
        double ageProgress = clamp((elapsedTicks - GRAVITY_FALLBACK_AGE)
                / GRAVITY_FALLBACK_RAMP_TICKS, 0.0, 1.0);
        progress = Math.max(progress, ageProgress);
        // Below 16 blocks and 24 ticks the shot stays straight.
        if (progress <= 0.0) {
            return current;
        }
        // At full ramp a level heading (1, 0, 0) becomes (1, -0.1, 0), about (0.995, -0.0995, 0)
        // once normalised.
        Vec3 pulled = new Vec3(
                current.f_82479_,
                current.f_82480_ - GRAVITY_PER_TICK * progress,
                current.f_82481_);
        return normalize(pulled);
    }

    /** Lateral slot offsets: centre first, then alternating outward. */
    private static final int[] SLOT_ORDER = {0, 1, -1, 2, -2};

    /** The lateral slot for a strike index; indices wrap around the slot table. */
    public static int slotForIndex(int index) {
        // floorMod wraps negative indices too: index 5 gives slot 0, and index -1 gives slot -2.
        return SLOT_ORDER[Math.floorMod(index, SLOT_ORDER.length)];
    }

    // ------------------------------------------------------------------
    //  Internals
    // ------------------------------------------------------------------

    /** Voxels crossed by the segment from the start cell toward the end cell, capped in length. */
    private static List<BlockPos> voxelLine(Vec3 from, Vec3 to) {
        // The custom floor rounds negative coordinates down, which a plain cast would not.
        int x = floor(from.f_82479_), y = floor(from.f_82480_), z = floor(from.f_82481_);
        int endX = floor(to.f_82479_), endY = floor(to.f_82480_), endZ = floor(to.f_82481_);
        // The start cell is always included. If both ends share a cell, that cell is the whole
        // line.
        List<BlockPos> out = new ArrayList<>(8);
        out.add(new BlockPos(x, y, z));
        double dx = to.f_82479_ - from.f_82479_;
        double dy = to.f_82480_ - from.f_82480_;
        double dz = to.f_82481_ - from.f_82481_;
        int stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0;
        int stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0;
        int stepZ = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        // delta is the fraction of the segment needed to cross one cell along that axis. The
        // segment runs from 0 to 1.
        double deltaX = stepX == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dx);
        double deltaY = stepY == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dy);
        double deltaZ = stepZ == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dz);
        // max is the fraction at which the first boundary on that axis is crossed.
        double maxX = stepX == 0 ? Double.POSITIVE_INFINITY
                : (stepX > 0 ? (x + 1 - from.f_82479_) : (from.f_82479_ - x)) * deltaX;
        double maxY = stepY == 0 ? Double.POSITIVE_INFINITY
                : (stepY > 0 ? (y + 1 - from.f_82480_) : (from.f_82480_ - y)) * deltaY;
        double maxZ = stepZ == 0 ? Double.POSITIVE_INFINITY
                : (stepZ > 0 ? (z + 1 - from.f_82481_) : (from.f_82481_ - z)) * deltaZ;
        // The march is bounded to 512 further cells even if the end cell is never hit exactly.
        int safety = MAX_VOXEL_LINE_CELLS;
        while (safety-- > 0 && (x != endX || y != endY || z != endZ)) {
            // Only one axis steps per iteration, with ties going to x, then y. Consecutive cells
            // are therefore always face-adjacent, which the pruning flood relies on.
            if (maxX <= maxY && maxX <= maxZ) {
                x += stepX; maxX += deltaX;
            } else if (maxY <= maxZ) {
                y += stepY; maxY += deltaY;
            } else {
                z += stepZ; maxZ += deltaZ;
            }
            out.add(new BlockPos(x, y, z));
        }
        return out;
    }

    private static final int MAX_VOXEL_LINE_CELLS = 512;

    /**
     * Adds every offset cell whose centre lies inside the jittered fibre surface
     * around the segment, or inside this cell's lump if it has one.
     */
    private static void stampAround(Set<BlockPos> covered, BlockPos cell, int reach,
            Vec3 from, Vec3 to, double radius, Vec3 lumpCentre, long noiseSeed) {
        int cx = cell.m_123341_(), cy = cell.m_123342_(), cz = cell.m_123343_();
        double lumpRadius = lumpCentre == null ? 0.0 : lumpRadius(cell, noiseSeed);
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dy = -reach; dy <= reach; dy++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    // The caller has already added the core cell itself.
                    if (dx == 0 && dy == 0 && dz == 0) {
                        continue;
                    }
                    double px = cx + dx + 0.5;
                    double py = cy + dy + 0.5;
                    double pz = cz + dz + 0.5;
                    double axisDistance = segmentDistance(px, py, pz, from, to);
                    // No cell lies more than 3.0 blocks from the axis, even inside a lump.
                    if (axisDistance > BRUSH_REACH_CAP) {
                        continue;
                    }
                    // Noise pulls the surface in by up to 0.45. For r = 2.8 the threshold lies
                    // between 2.35 and 2.8. The noise is keyed on absolute cell coordinates, so
                    // overlapping stamps agree on each cell.
                    boolean solid = axisDistance <= radius - SURFACE_BITE
                            * noise01(noiseSeed, cx + dx, cy + dy, cz + dz, 0);
                    // A lump only adds cells; it never removes surface cells.
                    if (!solid && lumpCentre != null) {
                        solid = distance(px, py, pz, lumpCentre) <= lumpRadius;
                    }
                    if (solid) {
                        covered.add(new BlockPos(cx + dx, cy + dy, cz + dz));
                    }
                }
            }
        }
    }

    /** The lump centre for a cell, or {@code null} when this cell has none. */
    private static Vec3 lumpCentre(BlockPos cell, double radius, Vec3 axisX, Vec3 axisY,
            long noiseSeed) {
        int cx = cell.m_123341_(), cy = cell.m_123342_(), cz = cell.m_123343_();
        // Channel 1 decides the lump, so about 5.5% of core cells get one.
        if (noise01(noiseSeed, cx, cy, cz, 1) >= LUMP_CHANCE) {
            return null;
        }
        double angle = noise01(noiseSeed, cx, cy, cz, 2) * Math.PI * 2.0;
        // For r = 2.8 the lump centre sits 1.54 blocks off the cell centre, at the angle from
        // channel 2.
        double offset = radius * LUMP_OFFSET_RATIO;
        double ox = Math.cos(angle) * offset, oy = Math.sin(angle) * offset;
        return new Vec3(cx + 0.5 + axisX.f_82479_ * ox + axisY.f_82479_ * oy,
                cy + 0.5 + axisX.f_82480_ * ox + axisY.f_82480_ * oy,
                cz + 0.5 + axisX.f_82481_ * ox + axisY.f_82481_ * oy);
    }

    private static double lumpRadius(BlockPos cell, long noiseSeed) {
        // Channel 3 picks the lump radius, between 0.75 and 1.0.
        double t = noise01(noiseSeed, cell.m_123341_(), cell.m_123342_(), cell.m_123343_(), 3);
        return radiusLump(t);
    }

    private static double radiusLump(double t) {
        return LUMP_RADIUS_MIN + (LUMP_RADIUS_MAX - LUMP_RADIUS_MIN) * t;
    }

    /**
     * Keeps only covered cells face-connected to the core line, preserving the
     * covered set's order.
     */
    private static List<BlockPos> pruneToCore(Set<BlockPos> covered, List<BlockPos> through) {
        // The flood is seeded with every core cell. Since reached.add fails for a cell already
        // seen, each cell is queued at most once.
        Set<BlockPos> reached = new LinkedHashSet<>(through);
        Deque<BlockPos> queue = new ArrayDeque<>(through);
        while (!queue.isEmpty()) {
            BlockPos cell = queue.poll();
            for (int axis = 0; axis < 3; axis++) {
                for (int dir = -1; dir <= 1; dir += 2) {
                    BlockPos neighbour = cell.m_7918_(axis == 0 ? dir : 0,
                            axis == 1 ? dir : 0, axis == 2 ? dir : 0);
                    if (covered.contains(neighbour) && reached.add(neighbour)) {
                        queue.add(neighbour);
                    }
                }
            }
        }
        // Output walks covered, not reached, so the stamp order is kept.
        List<BlockPos> out = new ArrayList<>(reached.size());
        for (BlockPos cell : covered) {
            if (reached.contains(cell)) {
                out.add(cell);
            }
        }
        return out;
    }

    /** One of two world axes perpendicular to the dominant component of the travel direction. */
    private static Vec3 lateralAxis(Vec3 axis, boolean first) {
        double ax = Math.abs(axis.f_82479_), ay = Math.abs(axis.f_82480_), az = Math.abs(axis.f_82481_);
        // Ties favour y, then x. The first axis is never the dominant one.
        if (ay >= ax && ay >= az) {
            return first ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 0.0, 1.0);
        }
        if (ax >= az) {
            return first ? new Vec3(0.0, 1.0, 0.0) : new Vec3(0.0, 0.0, 1.0);
        }
        return first ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
    }

    private static double segmentDistance(double px, double py, double pz, Vec3 from, Vec3 to) {
        double sx = to.f_82479_ - from.f_82479_;
        double sy = to.f_82480_ - from.f_82480_;
        double sz = to.f_82481_ - from.f_82481_;
        double lengthSq = sx * sx + sy * sy + sz * sz;
        // A degenerate segment measures distance to its start point.
        double t = lengthSq < EPSILON ? 0.0
                : clamp(((px - from.f_82479_) * sx + (py - from.f_82480_) * sy
                        + (pz - from.f_82481_) * sz) / lengthSq, 0.0, 1.0);
        double ex = px - (from.f_82479_ + sx * t);
        double ey = py - (from.f_82480_ + sy * t);
        double ez = pz - (from.f_82481_ + sz * t);
        return Math.sqrt(ex * ex + ey * ey + ez * ez);
    }

    private static double distance(double px, double py, double pz, Vec3 other) {
        double dx = px - other.f_82479_, dy = py - other.f_82480_, dz = pz - other.f_82481_;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static Vec3 normalize(Vec3 v) {
        double len = v.m_82553_();
        return len < EPSILON ? Vec3.f_82478_ : v.m_82490_(1.0 / len);
    }

    private static double clamp(double value, double lo, double hi) {
        return value < lo ? lo : Math.min(value, hi);
    }

    private static int floor(double value) {
        int floor = (int) value;
        return value < floor ? floor - 1 : floor;
    }

    private static final long SEED_A = 0x9E3779B97F4A7C15L;
    private static final long SEED_B = 0xC2B2AE3D27D4EB4FL;
    private static final long SEED_C = 0x165667B19E3779F9L;
    private static final long SEED_D = 0x27D4EB2F165667C5L;

    /** Pure integer-hash noise in {@code [0, 1)}; no {@link net.minecraft.util.RandomSource}. */
    private static double noise01(long seed, int x, int y, int z, int channel) {
        // Each coordinate and the channel get their own multiplier, so channels give unrelated
        // values for the same cell.
        long h = seed ^ x * SEED_A ^ y * SEED_B ^ z * SEED_C ^ channel * SEED_D;
        h = mix64(h);
        // The top 53 bits scaled by 2^-53 give an evenly spaced double in [0, 1).
        return (h >>> 11) * 0x1.0p-53;
    }

    /**
     * This bit mixer makes adjacent coordinates yield unrelated hashes.
     */
    private static long mix64(long z) {
        z += SEED_A;
        z = (z ^ z >>> 30) * 0xBF58476D1CE4E5B9L;
        z = (z ^ z >>> 27) * 0x94D049BB133111EBL;
        return z ^ z >>> 31;
    }
}
