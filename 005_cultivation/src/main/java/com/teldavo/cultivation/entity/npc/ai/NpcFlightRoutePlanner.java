/*
 * Decides how a flying NPC reaches a target. plan first traces the straight segment. If that is
 * blocked, it tries a fixed list of offset waypoints around the point where the blockage was
 * found, and accepts the first waypoint whose two legs both trace clear. trace sweeps the entity's
 * bounding box along a segment in steps of at most SAMPLE_STEP, after segmentBoundsLoaded confirms
 * that the whole sweep stays within height limits, the world border and loaded chunks. One
 * CollisionBudget is shared by every trace inside a single plan call, which caps the total number
 * of collision checks per plan.
 */
package com.teldavo.cultivation.entity.npc.ai;

import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Plans short detours around blocked flight segments. Body sweeps are checked
 * for collisions and must lie in loaded chunks; a failed plan returns null.
 */
public final class NpcFlightRoutePlanner {
    /**
     * When direct is true, firstWaypoint is the target itself; otherwise it is the single detour
     * point to fly to before continuing to the target.
     */
    public record Route(Vec3 firstWaypoint, boolean direct) {
    }

    /**
     * A segment of length d is checked at ceil(d / 0.42) points, so a 10-block segment takes 24
     * checks.
     */
    private static final double SAMPLE_STEP = 0.42;
    /**
     * Segments with a squared length below this, meaning a length under 1e-4, count as zero
     * length.
     */
    private static final double MIN_SEGMENT_LENGTH_SQR = 1.0E-8;
    private static final double MAX_ROUTE_DISTANCE = 192.0;
    /**
     * Set so the longest allowed segment still fits: ceil(192 / 0.42) = 458, which is within 460.
     */
    private static final int MAX_SAMPLES_PER_SEGMENT = 460;
    /**
     * One allowance for all traces in a plan call, across the direct segment and both legs of
     * every detour.
     */
    private static final int MAX_COLLISION_CHECKS_PER_PLAN = 1200;
    private static final int MAX_CHUNKS_PER_SEGMENT = 64;

    private record Offset(double lateral, double vertical) {
    }

    /**
     * Candidates are tried in order, so small upward and sideways detours win over wide or
     * downward ones; lateral values are mirrored by preferredSide.
     */
    private static final Offset[] DETOUR_OFFSETS = new Offset[] {
            new Offset(0.0, 3.0), new Offset(3.0, 0.0), new Offset(-3.0, 0.0),
            new Offset(3.0, 3.0), new Offset(-3.0, 3.0), new Offset(0.0, -3.0),
            new Offset(5.0, 0.0), new Offset(-5.0, 0.0), new Offset(4.5, 5.0),
            new Offset(-4.5, 5.0), new Offset(3.5, -2.5), new Offset(-3.5, -2.5)
    };

    private NpcFlightRoutePlanner() {
    }

    @Nullable
    public static Route plan(WanderingCultivatorEntity npc, Vec3 target) {
        if (!(npc.m_9236_() instanceof ServerLevel level) || !finite(npc.m_20182_()) || !finite(target)) return null;
        Vec3 start = npc.m_20182_();
        // For a near-zero move only loading matters, so the target is returned without sampling.
        if (start.m_82557_(target) < MIN_SEGMENT_LENGTH_SQR) {
            return segmentBoundsLoaded(level, npc, start, target) ? new Route(target, true) : null;
        }

        CollisionBudget budget = new CollisionBudget(MAX_COLLISION_CHECKS_PER_PLAN);
        SegmentTrace direct = trace(level, npc, start, target, budget);
        if (direct.clear()) return new Route(target, true);

        Vec3 total = target.m_82546_(start);
        // Checked only after the direct trace fails, so long routes that are already clear are
        // still accepted, but no detours are attempted for them.
        if (total.m_82556_() > MAX_ROUTE_DISTANCE * MAX_ROUTE_DISTANCE) return null;
        Vec3 lateral = lateralDirection(npc, total);
        // The anchor sits where the direct trace stopped, kept within the middle of the route. A
        // block found at 10% puts the anchor at 24% of the way, and a fraction of 0.9 puts it at
        // 76%.
        double ratio = clamp(direct.blockedFraction(), 0.24, 0.76);
        Vec3 anchor = start.m_165921_(target, ratio);
        // Alternate the preferred detour side between entities.
        double preferredSide = (npc.m_19879_() & 1) == 0 ? 1.0 : -1.0;

        for (Offset offset : DETOUR_OFFSETS) {
            // With offset (3, 3) and preferredSide -1, the candidate is 3 blocks to the opposite
            // side of the anchor and 3 blocks up.
            Vec3 candidate = anchor.m_82549_(lateral.m_82490_(offset.lateral() * preferredSide))
                    .m_82520_(0.0, offset.vertical(), 0.0);
            if (!finite(candidate)) continue;
            SegmentTrace first = trace(level, npc, start, candidate, budget);
            // The second leg is traced only after the first succeeds, which saves budget.
            if (!first.clear()) continue;
            SegmentTrace second = trace(level, npc, candidate, target, budget);
            if (second.clear()) return new Route(candidate, false);
            if (budget.exhausted()) return null;
        }
        return null;
    }

    /** Checks whether the given movement from the current position is free of collisions. */
    public static boolean isImmediateStepClear(WanderingCultivatorEntity npc, Vec3 remainingMovement) {
        if (!(npc.m_9236_() instanceof ServerLevel level) || !finite(npc.m_20182_()) || !finite(remainingMovement)) {
            return false;
        }
        if (remainingMovement.m_82556_() < MIN_SEGMENT_LENGTH_SQR) return true;
        // Eight samples cover at most 8 × 0.42 = 3.36 blocks. For a longer movement, the ninth
        // sample finds the budget empty and the trace reports blocked.
        CollisionBudget budget = new CollisionBudget(8);
        return trace(level, npc, npc.m_20182_(), npc.m_20182_().m_82549_(remainingMovement), budget).clear();
    }

    public static boolean isSegmentClear(WanderingCultivatorEntity npc, Vec3 start, Vec3 end) {
        if (!(npc.m_9236_() instanceof ServerLevel level) || !finite(start) || !finite(end)) return false;
        // The budget equals the per-segment sample cap, so only the segment's own length limits
        // apply.
        return trace(level, npc, start, end, new CollisionBudget(MAX_SAMPLES_PER_SEGMENT)).clear();
    }

    /**
     * On failure, blockedFraction is the position along the segment where a check failed. Segments
     * that cannot be sampled at all (too long, not finite, outside bounds) use 0.5.
     */
    private static SegmentTrace trace(ServerLevel level, WanderingCultivatorEntity npc,
            Vec3 start, Vec3 end, CollisionBudget budget) {
        Vec3 delta = end.m_82546_(start);
        double distance = delta.m_82553_();
        if (!Double.isFinite(distance) || distance > MAX_ROUTE_DISTANCE) return SegmentTrace.blocked(0.5);
        if (distance * distance < MIN_SEGMENT_LENGTH_SQR) {
            // A zero-length segment is clear only if its bounds are loaded; otherwise it is
            // blocked at 1.0.
            return segmentBoundsLoaded(level, npc, start, end) ? SegmentTrace.CLEAR : SegmentTrace.blocked(1.0);
        }
        if (!segmentBoundsLoaded(level, npc, start, end)) return SegmentTrace.blocked(0.5);

        // Sampling starts at i = 1, so the start position itself is never tested; the final sample
        // lands exactly on end.
        int samples = Math.max(1, (int) Math.ceil(distance / SAMPLE_STEP));
        if (samples > MAX_SAMPLES_PER_SEGMENT) return SegmentTrace.blocked(0.5);
        AABB body = npc.m_20191_();
        // The body box is moved by sample minus the entity's current location, so segments that do
        // not start at the entity are also tested correctly.
        Vec3 originalPosition = npc.m_20182_();
        for (int i = 1; i <= samples; i++) {
            double fraction = (double) i / samples;
            // Running out of budget counts as blocked at the current fraction.
            if (!budget.tryConsume()) return SegmentTrace.blocked(fraction);
            Vec3 samplePosition = start.m_82549_(delta.m_82490_(fraction));
            AABB movedBody = body.m_82383_(samplePosition.m_82546_(originalPosition));
            if (!level.m_45756_(npc, movedBody)) return SegmentTrace.blocked(fraction);
        }
        return SegmentTrace.CLEAR;
    }

    private static boolean segmentBoundsLoaded(ServerLevel level, WanderingCultivatorEntity npc,
            Vec3 start, Vec3 end) {
        AABB body = npc.m_20191_();
        Vec3 currentPosition = npc.m_20182_();
        AABB startBody = body.m_82383_(start.m_82546_(currentPosition));
        AABB endBody = body.m_82383_(end.m_82546_(currentPosition));
        // The box is the union of the body's boxes at both ends, grown slightly so edges that lie
        // exactly on a boundary are included.
        AABB swept = startBody.m_82367_(endBody).m_82400_(1.0E-3);
        if (swept.f_82289_ < level.m_141937_() || swept.f_82292_ > level.m_151558_()
                || swept.f_82288_ < level.m_6857_().m_61955_()
                || swept.f_82291_ > level.m_6857_().m_61957_()
                || swept.f_82290_ < level.m_6857_().m_61956_()
                || swept.f_82293_ > level.m_6857_().m_61958_()) return false;

        int minChunkX = floorToChunk(swept.f_82288_);
        int maxChunkX = floorToChunk(swept.f_82291_);
        int minChunkZ = floorToChunk(swept.f_82290_);
        int maxChunkZ = floorToChunk(swept.f_82293_);
        // The count is computed in long. For example, chunks 0..3 in x and 0..1 in z give 8.
        long chunkCount = (long) (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1);
        if (chunkCount > MAX_CHUNKS_PER_SEGMENT) return false;

        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                // If any chunk in the rectangle comes back null, the whole segment fails.
                if (level.m_7726_().m_7131_(chunkX, chunkZ) == null) return false;
            }
        }
        return true;
    }

    private static Vec3 lateralDirection(WanderingCultivatorEntity npc, Vec3 total) {
        // The forward direction is turned 90 degrees in the horizontal plane, (x, z) → (-z, x), so
        // forward +X gives +Z.
        Vec3 horizontal = new Vec3(total.f_82479_, 0.0, total.f_82481_);
        if (horizontal.m_82556_() >= MIN_SEGMENT_LENGTH_SQR) {
            Vec3 forward = horizontal.m_82541_();
            return new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
        }
        // Purely vertical movement: derive a stable per-entity sideways direction.
        double angle = npc.m_19879_() * 0.754877666 * Math.PI * 2.0;
        return new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
    }

    private static int floorToChunk(double coordinate) {
        // Flooring before the shift keeps negative values correct: -0.5 floors to -1, and -1 >> 4
        // gives chunk -1.
        return (int) Math.floor(coordinate) >> 4;
    }

    private static boolean finite(Vec3 value) {
        return Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_) && Double.isFinite(value.f_82481_);
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * A mutable counter created fresh for each public call and passed to every trace that call
     * makes.
     */
    private static final class CollisionBudget {
        private int remaining;

        private CollisionBudget(int remaining) {
            this.remaining = remaining;
        }

        private boolean tryConsume() {
            if (remaining <= 0) return false;
            remaining--;
            return true;
        }

        /**
         * This becomes true once the last unit has been consumed, so plan stops trying further
         * candidates.
         */
        private boolean exhausted() {
            return remaining <= 0;
        }
    }

    private record SegmentTrace(boolean clear, double blockedFraction) {
        private static final SegmentTrace CLEAR = new SegmentTrace(true, 1.0);

        private static SegmentTrace blocked(double blockedFraction) {
            return new SegmentTrace(false, blockedFraction);
        }
    }
}
