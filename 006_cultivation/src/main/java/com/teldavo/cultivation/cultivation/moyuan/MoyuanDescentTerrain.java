/*
 * Carves a noisy crater under a descending carrier, one world layer at a time, and spreads the
 * work across ticks. A precomputed disk of column offsets, sorted by distance, is scanned each
 * layer. Until the first solid contact only columns within 36 blocks are probed; after contact the
 * scan switches to a noise-jittered blast order, and each column keeps going down until it reaches
 * its crater depth or is blocked. A layer is fully scanned before its queued blocks are destroyed,
 * and only then does the layer drop. A static per-server budget splits scan, write and time limits
 * between the carriers seen in the last two ticks.
 */
package com.teldavo.cultivation.cultivation.moyuan;

import com.teldavo.cultivation.event.DharmaSwordCollision;
import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MoyuanDescentTerrain {
    public static final int RADIUS = 96;
    public static final int SCAN_LIMIT = 16384;
    public static final int WRITE_LIMIT = 2048;
    /**
     * Holds every (x, z) with x² + z² ≤ 96², sorted so that index 0 is the centre. BLAST_ORDER
     * reads this array during static initialisation, so this line must stay above it or DISK would
     * still be null.
     */
    private static final int[][] DISK = radialDisk();
    private static final int[] BLAST_ORDER = blastOrder();

    private static int[] blastOrder() {
        Integer[] order = new Integer[DISK.length];
        for (int i = 0; i < order.length; i++) order[i] = i;
        // Radial order with a noisy front so the blast spreads unevenly
        Arrays.sort(order, Comparator.comparingDouble(index -> {
            int[] p = DISK[index];
            // The key is the distance plus up to 18 blocks of noise sampled at 1/7 scale with
            // phase 0. A cell at distance 50 can therefore sort among cells at 50 to 68. This
            // order is the same for every crater.
            return Math.hypot(p[0], p[1]) + noise(p[0] / 7.0, p[1] / 7.0, 0.0) * 18.0;
        }));
        return Arrays.stream(order).mapToInt(Integer::intValue).toArray();
    }

    private static int[][] radialDisk() {
        ArrayList<int[]> cells = new ArrayList<>();
        for (int x = -RADIUS; x <= RADIUS; x++) {
            for (int z = -RADIUS; z <= RADIUS; z++) {
                if (x * x + z * z <= RADIUS * RADIUS) cells.add(new int[]{x, z});
            }
        }
        // List.sort is stable, so cells at equal distance keep their x-then-z insertion order.
        cells.sort(Comparator.comparingInt(p -> p[0] * p[0] + p[1] * p[1]));
        return cells.toArray(int[][]::new);
    }

    /**
     * Keyed weakly by server, and also cleared on server stop, so a stopped server's counters do
     * not carry over.
     */
    private static final Map<MinecraftServer, Budget> BUDGETS = new WeakHashMap<>();
    @SubscribeEvent public static void stop(ServerStoppedEvent event) { BUDGETS.clear(); }
    // Per-server tick budget shared by all descending carriers
    private static final class Budget {
        /**
         * tick names the game tick the counters belong to, and -1 forces a reset on first use.
         * active maps each carrier UUID to the last tick it advanced.
         */
        long tick = -1; long nanos; int scans; int writes; final Map<UUID, Long> active = new LinkedHashMap<>();
    }

    private final double x;
    private final double z;
    /**
     * Per column: -2 means not yet computed, -1 means finished or blocked, and any other value is
     * the target depth below contact.
     */
    private final short[] depths = new short[DISK.length];
    /**
     * Column indices scanned on the current layer. During the blast, next collects the columns
     * that must continue, and the two arrays are swapped after each layer.
     */
    private int[] active = new int[DISK.length];
    private int[] next = new int[DISK.length];
    private int activeCount = DISK.length;
    private int nextCount;
    private final double phase;
    private double y;
    private int layer;
    /**
     * Scan cursor into active. Like write, the cursor into pending, it persists between calls so a
     * layer can resume on a later tick.
     */
    private int scan;
    private int write;
    private boolean stopped;
    private boolean touched;
    private boolean unavailable;
    private boolean blast;
    private double contactY = Double.NaN;
    private final ArrayList<BlockPos> pending = new ArrayList<>();
    private final ArrayList<Integer> pendingColumns = new ArrayList<>();

    public MoyuanDescentTerrain(Vec3 tip) {
        this.x = tip.f_82479_;
        this.y = tip.f_82480_;
        this.z = tip.f_82481_;
        this.layer = (int) Math.floor(y) - 1;
        // Uses the low 16 bits of mixed floored x and z, scaled to [0, 2π], so the same spot
        // always gives the same crater shape.
        this.phase = (((long) Math.floor(x) * 73428767L ^ (long) Math.floor(z) * 912931L) & 0xFFFFL) / 65535.0 * Math.PI * 2.0;
        Arrays.fill(depths, (short) -2);
        for (int i = 0; i < active.length; i++) active[i] = i;
    }

    // Integer hash mixed into a double in [0, 1)
    private static double hash(int x, int z, double phase) {
        long h = x * 7146057691288625177L ^ z * -7046029254386353131L ^ Double.doubleToLongBits(phase);
        h = (h ^ (h >>> 30)) * -4658895280553007687L;
        h = (h ^ (h >>> 27)) * -7723592293110705685L;
        // Keeping the top 53 bits and multiplying by 2⁻⁵³ keeps the result strictly below 1.0.
        return (((h ^ (h >>> 31)) >>> 11) * (1.0 / 9007199254740992.0));
    }

    /**
     * Value noise: the hashes at the four surrounding lattice corners are blended bilinearly with
     * smoothstep weights, so the result stays in [0, 1). For example, at x = 2.5 the weight u is
     * 0.5.
     */
    private static double noise(double x, double z, double phase) {
        int ix = (int) Math.floor(x);
        int iz = (int) Math.floor(z);
        double u = x - ix;
        double v = z - iz;
        u = u * u * (3.0 - 2.0 * u);
        v = v * v * (3.0 - 2.0 * v);
        return (hash(ix, iz, phase) * (1.0 - u) + hash(ix + 1, iz, phase) * u) * (1.0 - v)
                + (hash(ix, iz + 1, phase) * (1.0 - u) + hash(ix + 1, iz + 1, phase) * u) * v;
    }

    /**
     * Returns the blocks to dig below contact for a column offset, or -1 when the column lies
     * outside the crater. The edge factor ranges from 0.68 to 0.98 and varies with direction. At
     * the centre, radial is close to 0, so the bowl gives about 54, plus roughness of ±7.5 and ±4,
     * and the result is capped at 64. Fissures add up to 9 along five-fold angular streaks, faded
     * in over the first 20 blocks.
     */
    public static int craterDepth(int dx, int dz, double phase) {
        double angle = Math.atan2(dz, dx);
        double distance = Math.hypot(dx, dz);
        double coarse = noise(dx / 15.0, dz / 15.0, phase);
        double fine = noise(dx / 3.0, dz / 3.0, phase + 1.0);
        double edge = 0.83 + 0.065 * Math.sin(angle * 3.0 + phase) + 0.050 * Math.sin(angle * 7.0 - phase)
                + 0.035 * Math.sin(angle * 11.0 + phase);
        double radial = distance / (RADIUS * edge) + (coarse - 0.5) * 0.16 + (fine - 0.5) * 0.045;
        if (distance > RADIUS || radial > 1.0) return -1;
        double bowl = 54.0 * Math.pow(Math.max(0.0, 1.0 - radial * radial), 3.0);
        double rough = (coarse - 0.5) * 15.0 + (fine - 0.5) * 8.0;
        double fissure = Math.pow(Math.max(0.0, 1.0 - Math.abs(Math.sin(angle * 5.0 + phase + coarse * 2.0)) * 6.0), 2.0)
                * 9.0 * Math.min(1.0, distance / 20.0);
        int depth = (int) Math.floor(bowl + rough + fissure);
        // In the outer rim a depth below 1 means no crater there. Columns further in are forced to
        // at least 1, so the interior has no gaps.
        if (radial > 0.65 && depth < 1) return -1;
        return Math.max(1, Math.min(64, depth));
    }
    public boolean touched() { return touched; }
    public double contactY() { return contactY; }
    public boolean unavailable() { return unavailable; }

    /**
     * Returns the carrier position for this tick. The carrier is held at the last cleared layer
     * until carving catches up with desired. Once stopped, it simply follows desired.
     */
    public Vec3 advance(ServerLevel level, LivingEntity owner, Entity carrier, Vec3 desired) {
        if (stopped) { y = desired.f_82480_; return new Vec3(x, y, z); }
        Budget budget = BUDGETS.computeIfAbsent(level.m_7654_(), server -> new Budget());
        long tick = level.m_7654_().m_129921_();
        if (budget.tick != tick) {
            budget.tick = tick; budget.scans = 0; budget.writes = 0; budget.nanos = 0;
            // Drops carriers not seen for more than two ticks, so the share count only covers
            // current descenders.
            budget.active.values().removeIf(last -> last < tick - 2);
        }
        budget.active.put(carrier.m_20148_(), tick);
        int count = Math.max(1, budget.active.size());
        // Each carrier gets twice an even share, capped at the single-carrier limits. With 4
        // carriers that is 8192 scans, 1024 writes and 2.5 ms. The loop also keeps the whole
        // server within 2×SCAN_LIMIT, 2×WRITE_LIMIT and 10 ms.
        int scanLimit = Math.min(SCAN_LIMIT, Math.max(1, (SCAN_LIMIT * 2) / count));
        int writeLimit = Math.min(WRITE_LIMIT, Math.max(1, (WRITE_LIMIT * 2) / count));
        long nanosLimit = Math.min(6_000_000L, 10_000_000L / count);
        long start = System.nanoTime();
        int scans = 0; int writes = 0;
        while (layer >= Math.floor(desired.f_82480_) && !stopped && scans < scanLimit && writes < writeLimit
                && budget.scans < SCAN_LIMIT * 2 && budget.writes < WRITE_LIMIT * 2
                && System.nanoTime() - start <= nanosLimit && budget.nanos + (System.nanoTime() - start) <= 10_000_000L) {
            if (layer < level.m_141937_()) { stopped = true; y = desired.f_82480_; break; }
            // A layer above the build limit is skipped without scanning.
            if (layer >= level.m_151558_()) { y = layer--; continue; }
            if (scan >= activeCount) {
                if (write < pending.size()) {
                    int index = pendingColumns.get(write); BlockPos pos = pending.get(write++); writes++; budget.writes++;
                    // Residency is checked again at write time because neighbouring chunks may
                    // have unloaded since the scan. A failure ends the column.
                    if (!SpellTerrainDestructionHelper.isWriteNeighbourhoodResident(level, pos)) { depths[index] = -1; continue; }
                    if (!level.m_8055_(pos).m_60795_()
                            && (!DharmaSwordCollision.canCarve(level, owner, pos, 1.0)
                                    || !SpellTerrainDestructionHelper.destroyBlockSilently(level, pos, carrier, owner))) depths[index] = -1;
                    continue;
                }
                // Every queued write is done, so the carrier may drop to the cleared layer and the
                // next layer starts from its first column.
                y = layer; layer--; scan = 0; write = 0; pending.clear(); pendingColumns.clear();
                if (blast) {
                    // Only blast layers narrow the column set. Before contact, active stays the
                    // full distance-sorted disk.
                    int[] swap = active; active = next; next = swap; activeCount = nextCount; nextCount = 0;
                    if (activeCount == 0) { stopped = true; y = desired.f_82480_; }
                }
                continue;
            }
            int index = active[scan++]; int[] offset = DISK[index]; int dx = offset[0]; int dz = offset[1]; scans++; budget.scans++;
            // DISK is sorted by distance, so the first cell beyond 36 means every later cell is
            // beyond it too.
            if (!blast && dx * dx + dz * dz > 36 * 36) { scan = activeCount; continue; }
            // How many layers this one lies below contact; 0 before contact. With contactY 64 and
            // layer 60 it is 3.
            int depth = Double.isNaN(contactY) ? 0 : Math.max(0, (int) contactY - 1 - layer);
            if (blast && depths[index] == -2) depths[index] = (short) craterDepth(dx, dz, phase);
            if (blast && depths[index] < depth) continue;
            BlockPos pos = BlockPos.m_274561_(x + dx, layer, z + dz);
            if (!level.m_6857_().m_61937_(pos) || !SpellTerrainDestructionHelper.isWriteNeighbourhoodResident(level, pos)) {
                // A column that cannot be reached is dropped during the blast, or beyond 2 blocks
                // of the centre. Near the centre before contact, the whole descent stops and is
                // flagged unavailable.
                if (blast || dx * dx + dz * dz > 4) { depths[index] = -1; continue; }
                stopped = true; unavailable = true;
                break;
            }
            BlockState state = level.m_8055_(pos);
            // Before impact, pass through air, fluids and blocks without collision
            if (!blast && (state.m_60795_() || !state.m_60819_().m_76178_() || state.m_60812_(level, pos).m_83281_())) continue;
            if (!blast) {
                touched = true;
                contactY = layer + 1;
                if (!SpellTerrainDestructionHelper.canModifyBlocks(level, owner)
                        || !DharmaSwordCollision.canCarve(level, owner, pos, 1.0)) {
                    stopped = true;
                    break;
                }
                // Switching to the blast restarts this same layer with every disk column in blast
                // order and discards any partial progress.
                blast = true;
                System.arraycopy(BLAST_ORDER, 0, active, 0, BLAST_ORDER.length);
                activeCount = BLAST_ORDER.length;
                scan = 0;
                nextCount = 0;
                pending.clear();
                pendingColumns.clear();
                continue;
            }
            if (!SpellTerrainDestructionHelper.canModifyBlocks(level, owner)
                    || (!state.m_60795_() && !(state.m_60819_().m_76178_()
                            && DharmaSwordCollision.canCarve(level, owner, pos, 1.0)))) {
                depths[index] = -1;
                continue;
            }
            if (depths[index] > depth) next[nextCount++] = index;
            if (!state.m_60795_()) {
                pending.add(pos); pendingColumns.add(index);
            }
        }
        // Every layer down to desired is done, so y follows desired but never goes below the top
        // of the last cleared layer.
        if (!stopped && layer < Math.floor(desired.f_82480_)) y = Math.max(layer + 1, desired.f_82480_);
        budget.nanos += System.nanoTime() - start;
        return new Vec3(x, y, z);
    }
}
