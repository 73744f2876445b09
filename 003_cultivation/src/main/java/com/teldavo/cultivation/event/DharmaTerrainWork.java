/*
 * Carves terrain for a sword technique under per-tick caps on block scans, block writes and
 * line-of-sight rays. Three main sources feed one shared removal routine: a swept path, a
 * blade-shaped volume walked behind the tip, and a crater dug layer by layer where the blade
 * crosses a surface. A fourth source is a round-robin queue of small companion pits. The blade and
 * crater walkers keep their position between calls, so a large carve spreads over several ticks.
 * The code expects beginTick first, then the cuts, then drainCompanionImpacts, which sends at most
 * two impact packets built from the ejecta gathered that tick.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.sword.NatalSwordChoreography;
import com.teldavo.cultivation.entity.NatalSwordEntity;
import com.teldavo.cultivation.network.DharmaImpactPacket;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class DharmaTerrainWork {
    public static final int SCAN_LIMIT = 4096;
    public static final int RAY_LIMIT = 768;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    private static final double STEP = 0.72;
    /**
     * All of these reset in beginTick except total, which accumulates for the object's life.
     */
    private int changed, scanned, total, debris, rays, fractureEvents;
    @Nullable private BladeBrush blade;
    @Nullable private CraterBrush crater;
    /**
     * hardStop limits main cuts along latestAxis. wave does nothing until latestTip and latestAxis
     * are set.
     */
    @Nullable private Vec3 latestTip, latestAxis, hardStop;
    private final ArrayDeque<CompanionBrush> companionQueue = new ArrayDeque<>();
    /**
     * Indexed by companion slot, 0 to 111. Slots outside that range are refused on enqueue and
     * read as zero by companionCarved.
     */
    private final boolean[] companionAccepted = new boolean[112];
    private final int[] companionCarved = new int[112];
    @Nullable private Ejecta mainEjecta, secondMainEjecta, smallEjecta, secondSmallEjecta;
    public void beginTick() {
        changed = scanned = debris = rays = fractureEvents = 0;
        mainEjecta = secondMainEjecta = smallEjecta = secondSmallEjecta = null;
    }
    public int changedThisTick() { return changed; }
    public int scannedThisTick() { return scanned; }
    public int raysThisTick() { return rays; }
    public int totalChanged() { return total; }
    public int companionCarved(int x) { return x >= 0 && x < companionCarved.length ? companionCarved[x] : 0; }
    public int pendingCompanionImpacts() { return companionQueue.size(); }
    public boolean hasPendingCompanionImpacts() { return !companionQueue.isEmpty(); }
    /**
     * Drops the brushes, geometry, queue and pending ejecta, but keeps the counters and the
     * per-slot accepted flags and carved tallies.
     */
    public void clear() { blade = null; crater = null; latestTip = latestAxis = hardStop = null; companionQueue.clear(); mainEjecta = secondMainEjecta = smallEjecta = secondSmallEjecta = null; }

    public void prepareGeometry(Vec3 tip, Vec3 axis, @Nullable Vec3 hard) {
        latestTip = tip; latestAxis = axis; hardStop = hard;
    }
    private record Budget(int scans, int writes, int rays) {}
    // While companion impacts are queued, part of the tick's budget is held back for them.
    private Budget mainBudget(int maxScan, int maxWrite, int maxRay) {
        // Caps are absolute against this tick's counters, not increments. With no companion queued
        // the ceilings are 4096 scans, 600 writes and 768 rays; with one queued they drop to 3072,
        // 400 and 512. Example: if scanned is 100 and cutBlade asks for 1024, the scan cap is
        // min(1124, 4096) = 1124.
        int reserve = hasPendingCompanionImpacts() ? 800 : RAY_LIMIT;
        return new Budget(Math.min(scanned + maxScan, SCAN_LIMIT - (reserve == 800 ? 1024 : 0)),
                Math.min(changed + maxWrite, 600 - (reserve == 800 ? 200 : 0)),
                Math.min(rays + maxRay, RAY_LIMIT - (reserve == 800 ? 256 : 0)));
    }
    private boolean available(Budget budget) { return scanned < budget.scans && rays < budget.rays && changed < budget.writes; }
    private record Sample(BlockPos pos, Vec3 source) {}
    /**
     * Walks square rings outward in the plane of a and b. Ring 0 yields the zero vector once, then
     * ring r yields its 8r perimeter cells before moving to r + 1.
     */
    private static final class PlaneCursor { int ring, index; Vec3 next(Vec3 a, Vec3 b) {
        if (ring == 0) { ring = 1; return Vec3.f_82478_; }
        // index % 4 interleaves the four sides, and step runs from -r to r - 1 on each side, so
        // each perimeter cell appears once. For ring 1, indices 0 to 3 give (1,-1), (1,1), (-1,1),
        // (-1,-1) and indices 4 to 7 give (1,0), (0,1), (-1,0), (0,-1).
        int side = index % 4, step = index / 4 - ring; double x = switch (side) { case 0 -> ring; case 1 -> -step; case 2 -> -ring; default -> step; }; double y = switch (side) { case 0 -> step; case 1 -> ring; case 2 -> -step; default -> -ring; };
        if (++index == ring * 8) { index = 0; ring++; }
        return a.m_82490_(x).m_82549_(b.m_82490_(y));
    } void reset() { ring = index = 0; } }
    /**
     * Steps through the blade volume on a 0.72-block grid: depth innermost, then lateral, then
     * distance behind the tip. The seen set drops grid points that land in a block already
     * returned.
     */
    private static final class BladeBrush {
        final Vec3 tip, axis, right, normal; final double length, maxBehind; final int depthSteps; final Set<Long> seen = new HashSet<>();
        int axial, lateral, depth;
        /**
         * maxBehind is how far the tip has moved past origin along the axis, clamped between 0 and
         * 78% of length. depthSteps = ceil((0.65 + 0.007 * length) / 0.72); a length of 50 gives
         * ceil(1.39) = 2, so five depth layers.
         */
        BladeBrush(Vec3 origin, Vec3 tip, Vec3 axis, double length) { this.tip = tip; this.axis = axis; this.right = DharmaTerrainWork.right(axis); this.normal = right.m_82537_(axis).m_82541_(); this.length = length; this.maxBehind = Math.max(0, Math.min(length * 0.78, tip.m_82546_(origin).m_82526_(axis))); this.depthSteps = (int) Math.ceil((0.65 + length * 0.007) / STEP); lateral = -widthSteps(); depth = -depthSteps; }
        int widthSteps() { return (int) Math.ceil(NatalSwordChoreography.dharmaBladeHalfWidth(axial * STEP, length) / STEP); }
        /**
         * One slice past maxBehind is still walked, and next clamps that slice to maxBehind.
         */
        boolean done() { return axial * STEP > maxBehind + STEP; }
        @Nullable Sample next() {
            double behind = Math.min(maxBehind, axial * STEP); double half = NatalSwordChoreography.dharmaBladeHalfWidth(behind, length);
            Vec3 source = tip.m_82546_(axis.m_82490_(behind));
            Vec3 p = source.m_82549_(right.m_82490_(lateral * STEP)).m_82549_(normal.m_82490_(depth * STEP));
            boolean inside = Math.abs(lateral * STEP) <= half + 0.40;
            if (++depth > depthSteps) { depth = -depthSteps; if (++lateral > widthSteps()) { axial++; lateral = -widthSteps(); } }
            BlockPos pos = BlockPos.m_274446_(p);
            // Skipped cells return null, but the caller still counts each call as one scan.
            return inside && seen.add(pos.m_121878_()) ? new Sample(pos, source) : null;
        }
    }
    /**
     * Digs one depth layer at a time, each layer a ring walk of one-block cells. source sits 0.08
     * above the surface and is the ray origin for every sample.
     */
    private static final class CraterBrush {
        final Vec3 surface, normal, axis, along, across, source; final double length; final long seed;
        final PlaneCursor cursor = new PlaneCursor(); int depth;
        CraterBrush(Vec3 surface, Vec3 normal, Vec3 axis, double length, long seed) { this.surface = surface; this.normal = normal.m_82541_(); this.axis = axis.m_82541_(); this.length = length; this.seed = seed; this.along = DharmaTerrainWork.right(this.normal); this.across = this.normal.m_82537_(along).m_82541_(); this.source = surface.m_82549_(this.normal.m_82490_(0.08)); }
        /**
         * Proceeds only while the axis points into the surface and the current layer is within
         * both the unlocked depth and the crater's full depth.
         */
        boolean ready(double unlocked) { return -axis.m_82526_(normal) > 1e-6 && depth <= Math.min(unlocked + 1e-6, DharmaCraterGeometry.depth(length)); }
        @Nullable Sample next() {
            double d = depth; Vec3 grid = cursor.next(along, across); double angle = Math.atan2(grid.m_82526_(across), grid.m_82526_(along));
            double radius = DharmaCraterGeometry.radius(length, d, seed, angle);
            Vec3 center = DharmaCraterGeometry.center(surface, normal, axis, d).m_82546_(normal.m_82490_(0.15));
            // The layer advances once the ring walk passes the widest possible radius at this
            // depth. The cell already taken is still tested against the radius below.
            if (cursor.ring > Math.ceil(DharmaCraterGeometry.maximumRadius(length, d))) { depth++; cursor.reset(); }
            return grid.m_82556_() <= radius * radius ? new Sample(BlockPos.m_274446_(center.m_82549_(grid)), source) : null;
        }
    }
    /**
     * Carves a tapered pit below one companion impact as a series of columns along the axis, using
     * its own 0.75-block step.
     */
    private static final class CompanionBrush {
        private static final double STEP = 0.75;
        final Vec3 point, axis, along, across, source; final int index; final double radius, depthLimit; final PlaneCursor cursor = new PlaneCursor(); final Set<Long> seen = new HashSet<>(); int depth; @Nullable Vec3 column;
        /**
         * The radius falls between 1.40 and 2.00 and the depth limit between 2.0 and 3.0. Both
         * come from a seed mixed from the slot, so a given slot always gets the same shape.
         */
        CompanionBrush(Vec3 point, Vec3 axis, int index) { this.point = point; this.axis = axis.m_82541_(); this.index = index; this.along = DharmaTerrainWork.right(this.axis); this.across = along.m_82537_(this.axis).m_82541_(); this.source = point.m_82546_(this.axis.m_82490_(0.08)); long seed = DharmaCraterGeometry.mix(index + -7046029254386353131L); this.radius = 1.40 + (seed & 0xFFFFL) / 65535.0 * 0.60; this.depthLimit = 2.0 + ((seed >>> 16) & 0xFFFFL) / 65535.0; }
        /**
         * Done once no column is open and the ring walk has passed radius / 0.75; a radius of 1.4
         * finishes after ring 2.
         */
        boolean done() { return column == null && cursor.ring > Math.ceil(radius / STEP); }
        @Nullable Sample next() {
            if (column == null) column = cursor.next(along, across).m_82490_(STEP);
            // The allowed radius shrinks linearly from radius at the surface to 0.55 at
            // depthLimit.
            double axial = depth * STEP; double local = 0.55 + (radius - 0.55) * (1.0 - axial / depthLimit); boolean inside = column.m_82556_() <= local * local;
            BlockPos pos = BlockPos.m_274446_(point.m_82549_(axis.m_82490_(axial + 0.15)).m_82549_(column));
            // A column closes when it passes the depth limit or leaves the taper. A column that is
            // outside the radius at depth 0 is therefore dropped after one call.
            if ((++depth * STEP) > depthLimit || !inside) { depth = 0; column = null; }
            return inside && seen.add(pos.m_121878_()) ? new Sample(pos, source) : null;
        }
    }

    /**
     * Removes blocks whose centers lie within radius of the previous-to-current segment. The
     * closest point on the segment is each block's ray origin, and slot -1 marks these as main
     * cuts.
     */
    public void cutPath(ServerLevel level, LivingEntity owner, Entity source, Vec3 previous, Vec3 current, double radius) {
        if (!SpellTerrainDestructionHelper.canModifyBlocks(level, owner)) return;
        AABB bounds = new AABB(previous, current).m_82400_(radius); Budget budget = mainBudget(RAY_LIMIT, 96, 128);
        for (BlockPos pos : BlockPos.m_121976_(Mth.m_14107_(bounds.f_82288_), Mth.m_14107_(bounds.f_82289_), Mth.m_14107_(bounds.f_82290_), Mth.m_14107_(bounds.f_82291_), Mth.m_14107_(bounds.f_82292_), Mth.m_14107_(bounds.f_82293_))) {
            if (!available(budget)) break; scanned++;
            Vec3 center = Vec3.m_82512_(pos); Vec3 hit = DharmaSwordCollision.closestOnSegment(previous, current, center);
            if (hit.m_82557_(center) <= radius * radius) remove(level, owner, source, pos, hit, -1);
        }
    }
    /**
     * Geometry is stored even when carving is refused. The brush is built from the first call's
     * arguments and kept until done, so later calls only continue that sweep.
     */
    public void cutBlade(ServerLevel level, LivingEntity owner, Entity source, Vec3 origin, Vec3 tip, Vec3 axis, double length, @Nullable Vec3 hard) {
        prepareGeometry(tip, axis, hard);
        if (!SpellTerrainDestructionHelper.canModifyBlocks(level, owner)) { blade = null; return; }
        if (blade == null) blade = new BladeBrush(origin, tip, axis, length);
        Budget budget = mainBudget(1024, 128, 192);
        while (available(budget) && !blade.done()) { Sample sample = blade.next(); scanned++; if (sample != null) remove(level, owner, source, sample.pos, sample.source, -1); }
        if (blade.done()) blade = null;
    }
    /**
     * Ignores negative side, normals with squared length below 0.5, and any call made before blade
     * geometry exists.
     */
    public void wave(ServerLevel level, LivingEntity owner, Entity source, Vec3 crossing, Vec3 normal, double depth, int side) {
        if (side < 0 || normal.m_82556_() < 0.5 || latestTip == null || latestAxis == null) return;
        if (!SpellTerrainDestructionHelper.canModifyBlocks(level, owner)) return;
        // The crater is built once, seeded with the XOR of the two halves of the source UUID, so
        // its outline is fixed for that entity.
        if (crater == null) crater = new CraterBrush(crossing, normal, latestAxis, depth, source.m_20148_().getMostSignificantBits() ^ source.m_20148_().getLeastSignificantBits());
        // Recomputed on each call, so the crater deepens as the tip advances.
        double unlocked = DharmaCraterGeometry.unlockedDepth(crossing, normal, latestTip, depth);
        Budget budget = mainBudget(SCAN_LIMIT, 600, RAY_LIMIT);
        while (available(budget) && crater.ready(unlocked)) { Sample sample = crater.next(); scanned++; if (sample != null) remove(level, owner, source, sample.pos, sample.source, -1); }
    }
    /**
     * Each slot is queued at most once, because its accepted flag stays set.
     */
    public void enqueueCompanionImpact(Vec3 point, Vec3 axis, int slot) {
        if (slot < 0 || slot >= companionAccepted.length || companionAccepted[slot] || axis.m_82556_() < 1e-8) return;
        companionAccepted[slot] = true; companionQueue.addLast(new CompanionBrush(point, axis, slot));
    }
    /**
     * Uses the full tick ceilings rather than mainBudget, so companions can spend the share that
     * main cuts hold back. Returns true once the queue is empty.
     */
    public boolean drainCompanionImpacts(ServerLevel level, LivingEntity owner, Entity source) {
        Budget budget = new Budget(SCAN_LIMIT, 600, RAY_LIMIT);
        while (available(budget) && !companionQueue.isEmpty()) {
            // Takes one sample from the front brush, then requeues it at the back, so pits
            // progress round-robin.
            CompanionBrush brush = companionQueue.removeFirst(); Sample sample = brush.next(); scanned++;
            if (sample != null) remove(level, owner, source, sample.pos, sample.source, brush.index);
            // A brush leaves the queue when it is done or when its slot has carved 32 blocks.
            if (!brush.done() && companionCarved[brush.index] < 32) companionQueue.addLast(brush);
        }
        flushEjecta(level, source); return companionQueue.isEmpty();
    }
    /**
     * Each check below rejects the block without touching the world. Counters, debris and ejecta
     * change only after a successful break.
     */
    private void remove(ServerLevel level, LivingEntity owner, Entity source, BlockPos pos, Vec3 solver, int slot) {
        if (level.m_151570_(pos) || !level.m_6857_().m_61937_(pos) || !ChunkResidency.isResident(level, pos)) return;
        Vec3 target = Vec3.m_82512_(pos);
        // Main cuts skip blocks whose centers lie more than 0.05 past hardStop along the latest
        // axis. Companion carving ignores this limit.
        if (slot < 0 && hardStop != null && latestAxis != null && target.m_82546_(hardStop).m_82526_(latestAxis) > 0.05) return;
        BlockState state = level.m_8055_(pos);
        // Skips air, and skips fluid blocks that have no collision shape.
        if (state.m_60795_() || (!state.m_60819_().m_76178_() && state.m_60812_(level, pos).m_83281_())) return;
        if (!DharmaSwordCollision.canCarve(level, owner, pos)) return;
        if (!level.m_6857_().m_61937_(BlockPos.m_274446_(solver)) || level.m_151570_(BlockPos.m_274446_(solver))) return;
        // The ray is counted before it is cast, so a blocked ray still uses budget. Any
        // unbreakable hit between origin and target keeps the block.
        rays++; if (DharmaSwordCollision.firstUnbreakable(level, owner, source, solver, target).m_6662_() != HitResult.Type.MISS) return;
        if (SectProtectionDomeHandler.findProjectileBarrier(level, source, solver, target, owner, 0.0, solver) != null) return;
        if (!SpellTerrainDestructionHelper.destroyBlockSilently(level, pos, source, owner)) return;
        changed++; total++; if (slot >= 0) companionCarved[slot]++;
        // At most 10 debris bursts per tick, each with a 1 in 4 chance.
        if (debris < 10 && level.f_46441_.m_188503_(4) == 0) { debris++; level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, state), target.f_82479_, target.f_82480_, target.f_82481_, 5, 0.32, 0.32, 0.32, 0.15); }
        // Main cuts report the crater normal once a crater exists; all other breaks report the
        // reversed axis.
        Vec3 axis = latestAxis == null ? target.m_82546_(solver).m_82541_() : latestAxis; Vec3 normal = slot < 0 && crater != null ? crater.normal : axis.m_82490_(-1.0);
        collectEjecta(new Ejecta(target, normal, axis, slot, Block.m_49956_(state), source.m_20148_().hashCode() ^ slot ^ total));
    }
    private record Ejecta(Vec3 point, Vec3 normal, Vec3 axis, int slot, int state, int seed) {}
    /**
     * Keeps the first two companion ejecta. For main cuts it keeps the two whose points lie
     * furthest along the normal, and a new leader pushes the old one to second place.
     */
    private void collectEjecta(Ejecta ejecta) {
        if (ejecta.slot >= 0) { if (smallEjecta == null) smallEjecta = ejecta; else if (secondSmallEjecta == null) secondSmallEjecta = ejecta; }
        else if (mainEjecta == null || ejecta.point.m_82526_(ejecta.normal) > mainEjecta.point.m_82526_(ejecta.normal)) { secondMainEjecta = mainEjecta; mainEjecta = ejecta; }
        else if (secondMainEjecta == null || ejecta.point.m_82526_(ejecta.normal) > secondMainEjecta.point.m_82526_(ejecta.normal)) secondMainEjecta = ejecta;
    }
    private void flushEjecta(ServerLevel level, Entity source) {
        // The first packet is the main leader, or else the first companion. The second is the
        // first companion if present, else the second main; with no main at all, it is the second
        // companion. The slots are cleared even when source is not a NatalSwordEntity.
        if (source instanceof NatalSwordEntity entity) { emitEjecta(level, entity, mainEjecta != null ? mainEjecta : smallEjecta); emitEjecta(level, entity, mainEjecta == null ? secondSmallEjecta : smallEjecta != null ? smallEjecta : secondMainEjecta); }
        mainEjecta = secondMainEjecta = smallEjecta = secondSmallEjecta = null;
    }
    private void emitEjecta(ServerLevel level, NatalSwordEntity source, @Nullable Ejecta ejecta) {
        // fractureEvents caps packets at two per tick. Companion packets carry 0.70 where main
        // packets carry 1.80.
        if (ejecta == null || fractureEvents >= 2) return; fractureEvents++;
        DharmaImpactPacket.send(level, source, source.nextDharmaImpactSequence(), ejecta.slot, ejecta.point, ejecta.normal, ejecta.axis,
                ejecta.slot < 0 ? 1.80F : 0.70F, ejecta.seed, ejecta.state, (byte) 4);
    }
    /**
     * Returns a horizontal vector perpendicular to the axis; a vertical axis falls back to the x
     * axis.
     */
    private static Vec3 right(Vec3 axis) { Vec3 value = axis.m_82537_(UP); return value.m_82556_() < 1e-8 ? new Vec3(1, 0, 0) : value.m_82541_(); }
}
