/*
 * Plans one hop of straight-line flight for a cultivator NPC on the server. plan traces the direct
 * segment first. If that is blocked and no longer than MAX_ROUTE_DISTANCE, it builds waypoints
 * from DETOUR_OFFSETS around a point near the blockage and returns the first waypoint whose two
 * legs both trace clear. trace moves the npc's bounds to evenly spaced points along a segment and
 * tests each one, after segmentBoundsLoaded has checked world limits and chunk availability. A
 * single CollisionBudget is shared by every trace within one plan call.
 */
package com.teldavo.cultivation.entity.npc.ai;

import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side flight router for Wandering Cultivators.
 *
 * <p>Samples the entity bounding box along a straight segment against the world collision set.
 * If the direct segment is blocked, a fixed family of detour waypoints around the blocked point is
 * tried. Every plan is bounded by a collision-check budget and a maximum route distance.</p>
 */
public final class NpcFlightRoutePlanner {

    /**
     * Maximum spacing between samples; a 10-block segment gets ceil(10 / 0.42) = 24 samples.
     */
    private static final double SAMPLE_STEP = 0.42D;
    private static final double MIN_SEGMENT_LENGTH_SQR = 1.0E-8D;
    private static final double MAX_ROUTE_DISTANCE = 192.0D;
    /**
     * A 192-block segment needs ceil(192 / 0.42) = 458 samples, so any segment that passes the
     * length check also fits under this cap.
     */
    private static final int MAX_SAMPLES_PER_SEGMENT = 460;
    private static final int MAX_COLLISION_CHECKS_PER_PLAN = 1_200;
    private static final int MAX_CHUNKS_PER_SEGMENT = 64;

    /**
     * Tried in array order, so small upward and sideways shifts are tested before wider ones.
     * lateral scales the perpendicular direction, and vertical is added to y.
     */
    private static final Offset[] DETOUR_OFFSETS = new Offset[] {
        new Offset(0.0D, 3.0D), new Offset(3.0D, 0.0D), new Offset(-3.0D, 0.0D),
        new Offset(3.0D, 3.0D), new Offset(-3.0D, 3.0D), new Offset(0.0D, -3.0D),
        new Offset(5.0D, 0.0D), new Offset(-5.0D, 0.0D),
        new Offset(4.5D, 5.0D), new Offset(-4.5D, 5.0D),
        new Offset(3.5D, -2.5D), new Offset(-3.5D, -2.5D)
    };

    private NpcFlightRoutePlanner() {}

    /**
     * Returns only the next clear segment: either the destination itself, or a single detour
     * waypoint from which the destination is also clear. Returns null if no route was found.
     */
    @Nullable
    public static Route plan(WanderingCultivatorEntity npc, Vec3 destination) {
        // Fails when m_9236_ is not a ServerLevel, or when either position has a NaN or infinite
        // coordinate.
        if (!(npc.m_9236_() instanceof ServerLevel level)
            || !finite(npc.m_20182_()) || !finite(destination)) {
            return null;
        }

        Vec3 start = npc.m_20182_();
        // A near-zero move needs no sampling; it counts as direct only if segmentBoundsLoaded
        // accepts the region.
        if (start.m_82557_(destination) < MIN_SEGMENT_LENGTH_SQR) {
            return segmentBoundsLoaded(level, npc, start, destination)
                ? new Route(destination, true) : null;
        }

        // Checks spent on the direct trace reduce what is left for detours.
        CollisionBudget budget = new CollisionBudget(MAX_COLLISION_CHECKS_PER_PLAN);
        SegmentTrace direct = trace(level, npc, start, destination, budget);
        if (direct.clear()) return new Route(destination, true);

        Vec3 delta = destination.m_82546_(start);
        double distance = delta.m_82556_();
        // distance holds the squared length, so it is compared with 192 squared, which is 36864.
        if (distance > MAX_ROUTE_DISTANCE * MAX_ROUTE_DISTANCE) return null;

        Vec3 perpendicularLateral = lateralDirection(npc, delta);
        // Keeps the anchor in the middle half of the segment, so a blockage at 0.05 anchors at
        // 0.24. Length and loading failures report 0.5, which gives the midpoint.
        double blockedAnchor = clamp(direct.blockedFraction(), 0.24D, 0.76D);
        Vec3 anchor = start.m_165921_(destination, blockedAnchor);
        // Even and odd values of m_19879_ try mirrored sides for the same offset.
        double order = (npc.m_19879_() & 1) == 0 ? 1.0D : -1.0D;

        for (Offset offset : DETOUR_OFFSETS) {
            Vec3 waypoint = anchor
                .m_82549_(perpendicularLateral.m_82490_(offset.lateral() * order))
                .m_82520_(0.0D, offset.vertical(), 0.0D);
            if (!finite(waypoint)) continue;

            SegmentTrace first = trace(level, npc, start, waypoint, budget);
            // When the first leg is blocked, the second leg is never traced, which saves budget.
            if (!first.clear()) continue;
            SegmentTrace second = trace(level, npc, waypoint, destination, budget);
            if (second.clear()) return new Route(waypoint, false);
            // Once the budget is empty, every later trace would fail at its first sample, so the
            // search ends.
            if (budget.exhausted()) return null;
        }
        return null;
    }

    /** Short collision probe for a single movement step from the current position. */
    public static boolean isImmediateStepClear(WanderingCultivatorEntity npc, Vec3 motion) {
        if (!(npc.m_9236_() instanceof ServerLevel level)
            || !finite(npc.m_20182_()) || !finite(motion)) {
            return false;
        }
        // A zero motion counts as clear without consulting the level or the chunks.
        if (motion.m_82556_() < MIN_SEGMENT_LENGTH_SQR) return true;
        // With 8 checks of at most 0.42 blocks each, a motion longer than 3.36 blocks runs out of
        // budget and reports blocked.
        CollisionBudget budget = new CollisionBudget(8);
        return trace(level, npc, npc.m_20182_(), npc.m_20182_().m_82549_(motion), budget).clear();
    }

    private static SegmentTrace trace(ServerLevel level, WanderingCultivatorEntity npc,
                                      Vec3 start, Vec3 end, CollisionBudget budget) {
        Vec3 motion = end.m_82546_(start);
        double length = motion.m_82553_();
        // Reporting 0.5 here makes plan anchor its detours at the segment midpoint.
        if (!Double.isFinite(length) || length > MAX_ROUTE_DISTANCE) {
            return SegmentTrace.blocked(0.5D);
        }
        if (length * length < MIN_SEGMENT_LENGTH_SQR) {
            return segmentBoundsLoaded(level, npc, start, end)
                ? SegmentTrace.CLEAR : SegmentTrace.blocked(1.0D);
        }

        if (!segmentBoundsLoaded(level, npc, start, end)) {
            return SegmentTrace.blocked(0.5D);
        }

        // Samples fall at index / steps, so the start point is never tested and the end point
        // always is.
        int steps = Math.max(1, (int) Math.ceil(length / SAMPLE_STEP));
        if (steps > MAX_SAMPLES_PER_SEGMENT) return SegmentTrace.blocked(0.5D);

        AABB localBounds = npc.m_20191_();
        Vec3 origin = npc.m_20182_();
        for (int index = 1; index <= steps; ++index) {
            double fraction = (double) index / (double) steps;
            // Running out of budget is reported exactly like a collision at this fraction.
            if (!budget.tryConsume()) return SegmentTrace.blocked(fraction);

            Vec3 sampledPosition = start.m_82549_(motion.m_82490_(fraction));
            // The bounds are tied to the position from m_20182_, so they are shifted by (sample −
            // origin). This lets segments that start elsewhere, such as detour legs, be tested.
            AABB sampledBounds = localBounds.m_82383_(sampledPosition.m_82546_(origin));
            if (!level.m_45756_(npc, sampledBounds)) return SegmentTrace.blocked(fraction);
        }
        return SegmentTrace.CLEAR;
    }

    private static boolean segmentBoundsLoaded(ServerLevel level, WanderingCultivatorEntity npc,
                                               Vec3 start, Vec3 end) {
        AABB localBounds = npc.m_20191_();
        Vec3 origin = npc.m_20182_();
        AABB startBounds = localBounds.m_82383_(start.m_82546_(origin));
        AABB endBounds = localBounds.m_82383_(end.m_82546_(origin));
        // Translated boxes move linearly, so the box spanning both end boxes, grown by 0.001,
        // covers the whole sweep.
        AABB swept = startBounds.m_82367_(endBounds).m_82400_(0.001D);

        // Rejects any sweep that leaves the level's vertical limits or the values read from
        // m_6857_.
        if (swept.f_82289_ < level.m_141937_() || swept.f_82292_ > level.m_151558_()
            || swept.f_82288_ < level.m_6857_().m_61955_()
            || swept.f_82291_ > level.m_6857_().m_61957_()
            || swept.f_82290_ < level.m_6857_().m_61956_()
            || swept.f_82293_ > level.m_6857_().m_61958_()) {
            return false;
        }

        int minChunkX = floorToChunk(swept.f_82288_);
        int maxChunkX = floorToChunk(swept.f_82291_);
        int minChunkZ = floorToChunk(swept.f_82290_);
        int maxChunkZ = floorToChunk(swept.f_82293_);
        // The product is taken as a long so it cannot overflow; a span 3 chunks wide and 4 deep
        // gives 12.
        long count = (long) (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1);
        if (count > MAX_CHUNKS_PER_SEGMENT) return false;
        for (int chunkX = minChunkX; chunkX <= maxChunkX; ++chunkX) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; ++chunkZ) {
                // A single null from m_7131_ anywhere in the rectangle fails the whole segment.
                if (level.m_7726_().m_7131_(chunkX, chunkZ) == null) return false;
            }
        }
        return true;
    }

    private static Vec3 lateralDirection(WanderingCultivatorEntity npc, Vec3 delta) {
        // Turns the horizontal forward direction 90 degrees, (x, z) → (−z, x); for example,
        // forward (1, 0, 0) gives lateral (0, 0, 1).
        Vec3 horizontal = new Vec3(delta.f_82479_, 0.0D, delta.f_82481_);
        if (horizontal.m_82556_() >= MIN_SEGMENT_LENGTH_SQR) {
            Vec3 forward = horizontal.m_82541_();
            return new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        }
        // For purely vertical motion, the angle is a fixed fraction of a turn per unit of
        // m_19879_, so different entities sidestep in different directions.
        double angle = npc.m_19879_() * 0.754877666D * Math.PI * 2.0D;
        return new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
    }

    private static int floorToChunk(double blockPosition) {
        // Flooring before the shift keeps negative positions correct: −0.5 floors to −1, and −1 >>
        // 4 gives chunk −1.
        return ((int) Math.floor(blockPosition)) >> 4;
    }

    private static boolean finite(Vec3 position) {
        return Double.isFinite(position.f_82479_) && Double.isFinite(position.f_82480_)
            && Double.isFinite(position.f_82481_);
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private record Offset(double lateral, double vertical) {}

    private record SegmentTrace(boolean clear, double blockedFraction) {
        /**
         * A blockedFraction of 1.0 means the whole segment passed.
         */
        private static final SegmentTrace CLEAR = new SegmentTrace(true, 1.0D);

        private static SegmentTrace blocked(double fraction) {
            return new SegmentTrace(false, fraction);
        }
    }

    /**
     * Counts the sample checks still allowed. Each call to plan or isImmediateStepClear creates
     * its own instance and mutates it.
     */
    private static final class CollisionBudget {
        private int remaining;

        private CollisionBudget(int remaining) {
            this.remaining = remaining;
        }

        private boolean tryConsume() {
            // A budget that is zero or below refuses without going negative.
            if (remaining <= 0) return false;
            --remaining;
            return true;
        }

        private boolean exhausted() {
            return remaining <= 0;
        }
    }

    /** The next point to fly to, and whether it is the destination itself. */
    public record Route(Vec3 firstWaypoint, boolean direct) {}
}
