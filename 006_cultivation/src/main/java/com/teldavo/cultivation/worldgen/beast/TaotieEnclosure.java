/*
 * Builds and caches a winding walled route for each Taotie patch, then answers, per column and
 * height, which block the route places there. The Plan constructor samples a spline loop between
 * the two wall ends and sets a deck height along it. It then flattens and straightens three low
 * passes and limits the slope. Finally it buckets the segments so column() can find the nearest
 * one quickly. at() turns a Column into a block, with gate towers at passes, and preventsTree uses
 * the same lookup to keep trees off the route.
 */
package com.teldavo.cultivation.worldgen.beast;

import com.teldavo.cultivation.worldgen.qingqiu.QingqiuBiomeSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;

public final class TaotieEnclosure {
    public static final String CHUNK_MARK = "TaotieEnclosure358";
    /**
     * One sample on the route centreline: along is the cumulative path length from the first wall
     * end, and deck is the walkway height there.
     */
    public record Point(double x, double z, double along, double deck) {}
    public record Pass(int index, int x, int z, int deck, int turn, double along) {
        /**
         * Maps pass-local offsets to world coordinates by turning them a quarter turn per unit of
         * turn; for turn 1, local (2, 0) lands at world (x, z + 2).
         */
        public int x(int ix, int iz) { return x + switch (turn) { case 1 -> -iz; case 2 -> -ix; case 3 -> iz; default -> ix; }; }
        public int z(int ix, int iz) { return z + switch (turn) { case 1 -> ix; case 2 -> -iz; case 3 -> -ix; default -> iz; }; }
        /**
         * Inverse of x/z: for turn 1, world (x, z + 2) maps back to local (2, 0).
         */
        public int localX(int wx, int wz) { return switch (turn) { case 1 -> wz - z; case 2 -> x - wx; case 3 -> z - wz; default -> wx - x; }; }
        public int localZ(int wx, int wz) { return switch (turn) { case 1 -> x - wx; case 2 -> z - wz; case 3 -> wx - x; default -> wz - z; }; }
    }
    public record Column(double distance, double across, double along, double height, Direction uphill, boolean slope, Pass pass, int x, int z) {
        public int deck() { return (int) Math.floor(height); }
        /**
         * Away from passes the route reaches 4 above its deck; inside a pass box it reaches at
         * least 36 above the pass deck, leaving room for the tower.
         */
        public int top() { return pass == null ? deck() + 4 : Math.max(deck() + 4, pass.deck + 36); }
        public int ground(int surface) {
            // The argument is 0 at distance 28 and 1 at distance 64, so the weight given to deck −
            // 38 against the natural surface changes across that band.
            double blend = 1 - TaotieRegion.smooth((distance - 28) / 36);
            return (int) Math.round(surface * (1 - blend) + (deck() - 38) * blend);
        }
    }
    public static final class Plan {
        private final List<Point> points; private final List<Pass> passes;
        private final Map<Long, List<Integer>> buckets = new HashMap<>();
        private Plan(TaotieRegion.Patch p) {
            // Fourteen control points run around the patch ellipse from (236, wallZ(236)) to
            // (−236, wallZ(−236)).
            double[][] c = new double[][]{{236,p.wallZ(236)},{p.rx()*.72,p.rz()*.62},{p.rx()*.94,p.rz()*.34},
                {p.rx()*.96,p.rz()*.04},{p.rx()*.90,-p.rz()*.36},{p.rx()*.65,-p.rz()*.74},
                {p.rx()*.28,-p.rz()*.94},{0,-p.rz()*.96},{-p.rx()*.32,-p.rz()*.91},
                {-p.rx()*.68,-p.rz()*.71},{-p.rx()*.94,-p.rz()*.32},{-p.rx()*.96,p.rz()*.08},
                {-p.rx()*.85,p.rz()*.43},{-236,p.wallZ(-236)}};
            ArrayList<Point> raw = new ArrayList<>(); double along = 0;
            for (int k = 0; k < c.length - 1; k++) {
                // The end segments use phantom neighbours at x = ±200 on the wall line, so the
                // spline leaves and enters the wall ends along it.
                double[] a = c[k], b = c[k + 1], before = k == 0 ? new double[]{200, p.wallZ(236)} : c[k - 1];
                double[] after = k + 2 == c.length ? new double[]{-200, p.wallZ(-236)} : c[k + 2];
                // About two samples per block of chord length.
                int steps = (int) Math.ceil(Math.hypot(b[0] - a[0], b[1] - a[1]) * 2);
                for (int i = 0; i < steps; i++) {
                    double t = (double) i / steps;
                    double x = curve(before[0], a[0], b[0], after[0], t), z = curve(before[1], a[1], b[1], after[1], t);
                    // gate rises from 0 over the first segment and falls to 0 over the last, so
                    // both wall ends stay on the control points.
                    double gate = Math.min(1, Math.min(k + t, c.length - 1 - k - t));
                    // radial noise wobble, faded out towards both wall ends
                    double wave = gate * 11 * TaotieRegion.noise(p.seed() + 358L, x / 95, z / 95), dis = Math.hypot(x, z);
                    x += wave * x / dis; z += wave * z / dis;
                    if (!raw.isEmpty()) {
                        Point last = raw.get(raw.size() - 1); double run = Math.hypot(x - last.x, z - last.z);
                        // Samples closer than 2 blocks to the previous kept one are dropped, so
                        // consecutive points are at least 2 apart.
                        if (run < 2) continue; along += run;
                    }
                    raw.add(new Point(x, z, along, 0));
                }
            }
            // Appends the exact wall end so the route meets the wall precisely.
            Point end = raw.get(raw.size() - 1); along += Math.hypot(-236 - end.x, p.wallZ(-236) - end.z);
            raw.add(new Point(-236, p.wallZ(-236), along, 0));
            double[] levels = new double[raw.size()];
            for (int i = 0; i < levels.length; i++) {
                Point pt = raw.get(i); double sum = 0;
                for (int j = -4; j <= 4; j++) {
                    // Averages terrain height over a nine-sample window, with indices clamped at
                    // both ends of the list.
                    Point q = raw.get(Math.max(0, Math.min(raw.size() - 1, i + j)));
                    sum += p.height((int) Math.round(q.x), (int) Math.round(q.z));
                }
                // Deck sits 38 above that average, capped at 270.
                levels[i] = Math.min(270, sum / 9 + 38);
                double edge = Math.min(pt.along, along - pt.along);
                if (edge < 100) {
                    double target = pt.along < along / 2 ? p.deck(236) : p.deck(-236);
                    // Within 100 along-blocks of a wall end, the deck is pulled toward that end's
                    // p.deck; at 28 or less the smooth argument is 0 and at 100 it is 1.
                    levels[i] = target + (levels[i] - target) * TaotieRegion.smooth((edge - 28) / 72);
                }
            }
            // pick the lowest point on each of the three sides as a pass
            int[] selected = new int[3]; Arrays.fill(selected, -1);
            for (int pass = 0; pass < 3; pass++) {
                double best = Double.POSITIVE_INFINITY;
                for (int i = 0; i < raw.size(); i++) {
                    Point pt = raw.get(i);
                    boolean eligible = switch (pass) {
                        // Each pass has its own window on the east, south (negative z) and west
                        // parts of the loop; the sample with the lowest level in the window wins.
                        case 0 -> pt.x > p.rx() * .80 && pt.z > -p.rz() * .45 && pt.z < p.rz() * .35;
                        case 1 -> pt.z < -p.rz() * .80 && Math.abs(pt.x) < p.rx() * .35;
                        default -> pt.x < -p.rx() * .80 && pt.z > -p.rz() * .45 && pt.z < p.rz() * .35;
                    };
                    if (eligible && levels[i] < best) { best = levels[i]; selected[pass] = i; }
                }
                // Fails the whole plan if a window holds no sample.
                if (selected[pass] < 0) throw new IllegalStateException("Missing canyon pass");
                Point pt = raw.get(selected[pass]); double deck = levels[selected[pass]];
                // Flattens the deck to the pass height for 64 along-blocks on each side.
                for (int i = 0; i < raw.size(); i++) if (Math.abs(raw.get(i).along - pt.along) < 64) levels[i] = deck;
            }
            // straighten the route around each pass along its axis
            for (int pass = 0; pass < 3; pass++) {
                Point key = raw.get(selected[pass]); double ox = Math.rint(key.x), oz = Math.rint(key.z);
                // Axis each pass is straightened onto: pass 0 runs along −z, pass 1 along −x, pass
                // 2 along +z.
                double dx = pass == 1 ? -1 : 0, dz = pass == 0 ? -1 : pass == 2 ? 1 : 0;
                for (int i = 0; i < raw.size(); i++) {
                    Point pt = raw.get(i); double d = pt.along - key.along; if (Math.abs(d) >= 120) continue;
                    // lock is computed from (|d| − 72) / 48, whose argument is 0 at 72
                    // along-blocks from the pass and 1 at 120, so points near the pass are pulled
                    // onto the straight line and farther ones keep their curve.
                    double lock = 1 - TaotieRegion.smooth((Math.abs(d) - 72) / 48);
                    raw.set(i, new Point(pt.x * (1 - lock) + (ox + dx * d) * lock,
                        pt.z * (1 - lock) + (oz + dz * d) * lock, pt.along, 0));
                }
            }
            // Points moved, so cumulative lengths are recomputed before slope limiting uses them.
            along = 0;
            for (int i = 0; i < raw.size(); i++) {
                Point pt = raw.get(i); if (i > 0) { Point before = raw.get(i - 1); along += Math.hypot(pt.x - before.x, pt.z - before.z); }
                raw.set(i, new Point(pt.x, pt.z, along, 0));
            }
            // limit the deck slope to 0.4 blocks per block in both directions
            for (int r = 0; r < 3; r++) {
                // Forward and backward sweeps only lower levels, so no step rises more than 0.4
                // per block; two samples 2 apart may differ by at most 0.8.
                for (int i = 1; i < levels.length; i++) levels[i] = Math.min(levels[i], levels[i - 1] + (raw.get(i).along - raw.get(i - 1).along) * .40);
                for (int i = levels.length - 2; i >= 0; i--) levels[i] = Math.min(levels[i], levels[i + 1] + (raw.get(i + 1).along - raw.get(i).along) * .40);
            }
            for (int pass : selected) {
                double at = raw.get(pass).along, deck = Double.POSITIVE_INFINITY;
                // Each pass plateau is reset to the lowest level within 80 along-blocks, then
                // applied within 64, since the slope sweeps may have lowered part of it.
                for (int i = 0; i < levels.length; i++) if (Math.abs(raw.get(i).along - at) < 80) deck = Math.min(deck, levels[i]);
                for (int i = 0; i < levels.length; i++) if (Math.abs(raw.get(i).along - at) < 64) levels[i] = deck;
            }
            // Lowering the plateaus can leave steep steps beside them, so one more sweep each way
            // restores the slope limit.
            for (int i = 1; i < levels.length; i++) levels[i] = Math.min(levels[i], levels[i - 1] + (raw.get(i).along - raw.get(i - 1).along) * .40);
            for (int i = levels.length - 2; i >= 0; i--) levels[i] = Math.min(levels[i], levels[i + 1] + (raw.get(i + 1).along - raw.get(i).along) * .40);
            ArrayList<Point> route = new ArrayList<>();
            for (int i = 0; i < raw.size(); i++) { Point pt = raw.get(i); route.add(new Point(pt.x, pt.z, pt.along, levels[i])); }
            points = List.copyOf(route);
            ArrayList<Pass> found = new ArrayList<>();
            for (int pass = 0; pass < 3; pass++) {
                Point pt = points.get(selected[pass]);
                // Turns 3, 2 and 1 orient each tower toward its pass's local frame; deck is
                // floored to a block height.
                found.add(new Pass(pass, (int) Math.round(pt.x), (int) Math.round(pt.z), (int) Math.floor(pt.deck),
                    pass == 0 ? 3 : pass == 1 ? 2 : 1, pt.along));
            }
            passes = List.copyOf(found);
            // index each segment in every 32x32 cell it may reach within 66 blocks
            for (int i = 0; i < points.size() - 1; i++) {
                Point a = points.get(i), b = points.get(i + 1);
                // The bounding box grows by 66, so every segment within 64 blocks of any point in
                // a 32-block cell is listed in that cell, and column() needs only the point's own
                // cell.
                for (int bx = Math.floorDiv((int) Math.floor(Math.min(a.x, b.x)) - 66, 32); bx <= Math.floorDiv((int) Math.ceil(Math.max(a.x, b.x)) + 66, 32); bx++)
                    for (int bz = Math.floorDiv((int) Math.floor(Math.min(a.z, b.z)) - 66, 32); bz <= Math.floorDiv((int) Math.ceil(Math.max(a.z, b.z)) + 66, 32); bz++)
                        buckets.computeIfAbsent(TaotieEnclosure.key(bx, bz), ignored -> new ArrayList<>()).add(i);
            }
        }
        public Column column(int x, int z) {
            List<Integer> nearby = buckets.get(TaotieEnclosure.key(Math.floorDiv(x, 32), Math.floorDiv(z, 32)));
            if (nearby == null) return null;
            // Distances are compared squared; 64 * 64 caps the search at 64 blocks.
            double best = 64 * 64, across = 0, along = 0, height = 0; Direction up = Direction.EAST; boolean slope = false;
            for (int i : nearby) {
                Point a = points.get(i), b = points.get(i + 1);
                double dx = b.x - a.x, dz = b.z - a.z, sq = dx * dx + dz * dz;
                // Projection parameter clamped to the segment, so points past an end measure to
                // that endpoint.
                double t = Math.max(0, Math.min(1, ((x - a.x) * dx + (z - a.z) * dz) / sq));
                double ex = x - a.x - t * dx, ez = z - a.z - t * dz, distance = ex * ex + ez * ez;
                if (distance >= best) continue;
                // across is the signed perpendicular offset; its sign tells which side of the
                // route the column is on.
                best = distance; across = (dx * (z - a.z) - dz * (x - a.x)) / Math.sqrt(sq);
                along = a.along + t * (b.along - a.along); height = a.deck + t * (b.deck - a.deck);
                // The segment vector is negated when the deck descends toward b, so up points
                // uphill; it is used to face the stairs.
                double sign = b.deck >= a.deck ? 1 : -1; up = Direction.m_122372_((float) (dx * sign), 0, (float) (dz * sign));
                slope = Math.abs(b.deck - a.deck) > .01;
            }
            if (best >= 64 * 64) return null;
            Pass gate = null;
            // A pass applies within a 40-block square around its centre; the first match wins.
            for (Pass pass : passes) if (Math.abs(x - pass.x) <= 40 && Math.abs(z - pass.z) <= 40) { gate = pass; break; }
            return new Column(Math.sqrt(best), across, along, height, up, slope, gate, x, z);
        }
        public List<Point> points() { return points; }
        public List<Pass> passes() { return passes; }
        public double length() { return points.get(points.size() - 1).along; }
    }
    /**
     * Access-ordered map evicting past 16 entries, so the least recently used plan is dropped.
     */
    private static final Map<TaotieRegion.Patch, Plan> CACHE = new LinkedHashMap<>(16, .75f, true) {
        protected boolean removeEldestEntry(Map.Entry<TaotieRegion.Patch, Plan> eldest) { return size() > 16; }
    };
    /**
     * Synchronized because reads reorder the access-ordered map; each plan is built once per patch
     * key while the lock is held.
     */
    public static synchronized Plan plan(TaotieRegion.Patch patch) { return CACHE.computeIfAbsent(patch, Plan::new); }
    public static synchronized void clear() { CACHE.clear(); }
    public static boolean preventsTree(WorldGenLevel world, BlockPos root) {
        if (!(world instanceof WorldGenRegion region) || region.m_6018_().m_46472_() != Level.f_46428_
            || !(region.m_6018_().m_7726_().m_8481_().m_62218_() instanceof QingqiuBiomeSource source)) return false;
        // Patch candidates are looked up per 2048-block cell of the tree root.
        TaotieRegion.Patch patch = source.taotieCandidate(Math.floorDiv(root.m_123341_(), 2048), Math.floorDiv(root.m_123343_(), 2048));
        if (patch == null) return false;
        Column column = TaotieEnclosure.plan(patch).column(patch.localX(root.m_123341_(), root.m_123343_()),
            patch.localZ(root.m_123341_(), root.m_123343_()));
        // Trees are blocked within 48 blocks of the route centreline, wider than the 16-plus cliff
        // width that at() fills.
        return column != null && column.distance() < 48;
    }
    // Catmull-Rom spline between a and b
    private static double curve(double before, double a, double b, double after, double t) {
        // At t = 0 this returns a and at t = 1 it returns b.
        return .5 * (2 * a + (-before + b) * t + (2 * before - 5 * a + 4 * b - after) * t * t + (-before + 3 * a - 3 * b + after) * t * t * t);
    }
    /**
     * Packs two ints into one long; masking z keeps its sign bits from clearing x, so key(1, −1)
     * is 0x00000001FFFFFFFF.
     */
    private static long key(int x, int z) { return ((long) x << 32) ^ (z & 0xFFFFFFFFL); }
    public static BlockState at(Column c, int y) {
        if (c == null) return null;
        if (c.pass != null) {
            Pass p = c.pass;
            // Tower shapes are defined in pass-local coordinates and rotated back to match the
            // pass's turn.
            BlockState tower = TaotieRampart.tower(p.localX(c.x, c.z), y, p.localZ(c.x, c.z), p.deck);
            if (tower != null) return tower.m_60717_(switch (p.turn) { case 1 -> Rotation.CLOCKWISE_90; case 2 -> Rotation.CLOCKWISE_180; case 3 -> Rotation.COUNTERCLOCKWISE_90; default -> Rotation.NONE; });
        }
        // The fill widens 1 block per 10 below the deck: 20 below the deck the cliff reaches 18
        // blocks out.
        int deck = c.deck(), depth = deck - y; double cliff = 16 + Math.max(0, depth) / 10.0;
        // Outside the band from 48 below the deck to 4 above it, or beyond the cliff, this returns
        // null.
        if (c.distance > cliff || y < deck - 48 || y > deck + 4) return null;
        if (y < deck) {
            // The outer shell gets banding courses at depths 2 and 6 and every 12 (12, 24, 36,
            // 48).
            if (c.distance >= cliff - 1 && (depth == 2 || depth == 6 || depth % 12 == 0)) return Blocks.f_50387_.m_49966_();
            // A position hash picks f_50224_ for about one block in 47.
            return (Math.floorMod(c.x * 13 + y * 31 + c.z, 47) == 0 ? Blocks.f_50224_ : Blocks.f_50222_).m_49966_();
        }
        // Sloped segments place stairs facing uphill; on flat segments the centre strip within 6.5
        // blocks uses f_50225_.
        if (y == deck) return c.slope ? Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, c.uphill) : (c.distance < 6.5 ? Blocks.f_50225_ : Blocks.f_50222_).m_49966_();
        if (c.distance >= 15.5) {
            // Parapet pattern repeats every 4 along-blocks: courses 0–1 get a two-high solid
            // block, courses 2–3 a bottom slab.
            int course = Math.floorMod((int) Math.floor(c.along), 4);
            if (y == deck + 1) return course < 2 ? Blocks.f_50222_.m_49966_() : Blocks.f_50411_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM);
            if (y == deck + 2 && course < 2) return Blocks.f_50411_.m_49966_();
        }
        // Every other cell in range gets the f_50016_ default state, clearing the space above the
        // deck.
        return Blocks.f_50016_.m_49966_();
    }
}
