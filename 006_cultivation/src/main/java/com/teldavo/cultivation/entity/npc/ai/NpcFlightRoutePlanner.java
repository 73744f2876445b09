/*
 * Checks, within a fixed cost, whether an NPC's body box can move in a straight line to a point on
 * the server, and when it cannot, looks for one detour waypoint that gives a two-leg route. Every
 * check goes through trace. trace first uses segmentBoundsLoaded to reject segments that leave
 * build height, the world border or a bounded set of loaded chunks, then tests the body box at
 * evenly spaced points along the line. Each public call makes one CollisionBudget, and all traces
 * of that call share it, so the call never makes more box checks than its budget. plan answers
 * with a Route to the destination or to a detour point, or with null.
 */
package com.teldavo.cultivation.entity.npc.ai;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Bounded server-side route validation for NPC flight. */
public final class NpcFlightRoutePlanner {
    /**
     * Spacing between body checks along a segment; a 10-block segment gets ceil(10 / 0.42) = 24
     * samples.
     */
    private static final double SAMPLE_STEP = 0.42;
    /**
     * Squared length below which a segment counts as no movement, so only the bounds and chunk
     * check decides it.
     */
    private static final double MIN_SEGMENT_LENGTH_SQR = 1.0e-8;
    private static final double MAX_ROUTE_DISTANCE = 192.0;
    /**
     * A segment at the 192 limit needs ceil(192 / 0.42) = 458 samples; isSegmentClear also uses
     * this value as its budget size.
     */
    private static final int MAX_SAMPLES_PER_SEGMENT = 460;
    private static final int MAX_COLLISION_CHECKS_PER_PLAN = 1200;
    private static final int MAX_CHUNKS_PER_SEGMENT = 64;
    /**
     * Detour candidates, tried in order as (lateral, vertical) offsets from the anchor: lateral
     * scales the side vector and the side sign, and vertical is added to y.
     */
    private static final Offset[] DETOUR_OFFSETS = {
        new Offset(0.0, 3.0), new Offset(3.0, 0.0), new Offset(-3.0, 0.0),
        new Offset(3.0, 3.0), new Offset(-3.0, 3.0), new Offset(0.0, -3.0),
        new Offset(5.0, 0.0), new Offset(-5.0, 0.0), new Offset(4.5, 5.0),
        new Offset(-4.5, 5.0), new Offset(3.5, -2.5), new Offset(-3.5, -2.5)
    };

    private NpcFlightRoutePlanner() {
    }

    @Nullable
    public static Route plan(Entity npc, Vec3 destination) {
        return plan(npc, destination, MAX_COLLISION_CHECKS_PER_PLAN);
    }

    /**
     * Returns null off a ServerLevel, for non-finite positions, when the line is blocked and the
     * trip is over 192 blocks, when no detour fits or when the budget runs out mid-search.
     */
    public static Route plan(Entity npc, Vec3 destination, int maxChecks) {
        if (!(npc.m_9236_() instanceof ServerLevel server) || !finite(npc.m_20182_()) || !finite(destination)) {
            return null;
        }
        Vec3 start = npc.m_20182_();
        // A destination at the start point needs no sampling; only the bounds and chunk check
        // decides it.
        if (start.m_82557_(destination) < MIN_SEGMENT_LENGTH_SQR) {
            return segmentBoundsLoaded(server, npc, start, destination) ? new Route(destination, true) : null;
        }
        // The caller's limit is clamped to 8..1200, so 0 becomes 8 and 5000 becomes 1200; this one
        // budget covers the direct trace and every detour trace.
        CollisionBudget budget = new CollisionBudget(Math.max(8, Math.min(MAX_COLLISION_CHECKS_PER_PLAN, maxChecks)));
        SegmentTrace direct = trace(server, npc, start, destination, budget);
        if (direct.clear()) {
            return new Route(destination, true);
        }
        Vec3 delta = destination.m_82546_(start);
        // Reached only after the direct trace failed; a longer trip would already have failed
        // there, since trace blocks any segment over 192.
        if (delta.m_82556_() > MAX_ROUTE_DISTANCE * MAX_ROUTE_DISTANCE) {
            return null;
        }
        Vec3 lateral = lateralDirection(npc, delta);
        // Detours pivot around the point where the direct line was blocked.
        double anchorFraction = clamp(direct.blockedFraction(), 0.24, 0.76);
        // A hit at fraction 0.1 gives an anchor 24% of the way along; bounds failures report 0.5,
        // which puts the anchor at the midpoint.
        Vec3 anchor = start.m_165921_(destination, anchorFraction);
        // The parity of m_19879_ mirrors every lateral offset, so NPCs of different parity try
        // opposite sides first.
        double sideOrder = (npc.m_19879_() & 1) == 0 ? 1.0 : -1.0;
        for (Offset offset : DETOUR_OFFSETS) {
            // Example: heading along +x gives lateral (0, 0, 1); with sideOrder -1 and offset
            // (3.0, 0.0), the waypoint is 3 blocks toward -z of the anchor.
            Vec3 waypoint = anchor.m_82549_(lateral.m_82490_(offset.lateral() * sideOrder))
                    .m_82520_(0.0, offset.vertical(), 0.0);
            if (!finite(waypoint)) {
                continue;
            }
            SegmentTrace first = trace(server, npc, start, waypoint, budget);
            // A blocked first leg only skips this candidate; once the budget is empty, later
            // candidates fail at their first sample.
            if (!first.clear()) {
                continue;
            }
            SegmentTrace second = trace(server, npc, waypoint, destination, budget);
            if (second.clear()) {
                // Only the waypoint is returned, with direct false, so the caller must plan again
                // from there to reach the destination.
                return new Route(waypoint, false);
            }
            // Gives up on the remaining candidates once the second leg has used up the budget.
            if (budget.exhausted()) {
                return null;
            }
        }
        return null;
    }

    /**
     * Uses a budget of 8 samples, so only steps up to about 8 × 0.42 = 3.36 blocks can pass;
     * longer steps run out of budget and return false.
     */
    public static boolean isImmediateStepClear(Entity npc, Vec3 movement) {
        if (!(npc.m_9236_() instanceof ServerLevel server) || !finite(npc.m_20182_()) || !finite(movement)) {
            return false;
        }
        // A zero-length step counts as clear without any level lookup.
        if (movement.m_82556_() < MIN_SEGMENT_LENGTH_SQR) {
            return true;
        }
        CollisionBudget budget = new CollisionBudget(8);
        return trace(server, npc, npc.m_20182_(), npc.m_20182_().m_82549_(movement), budget).clear();
    }

    /**
     * Its budget equals the per-segment sample cap, so the budget never cuts this trace short.
     */
    public static boolean isSegmentClear(Entity npc, Vec3 start, Vec3 end) {
        return npc.m_9236_() instanceof ServerLevel server
                && finite(start) && finite(end)
                && trace(server, npc, start, end, new CollisionBudget(MAX_SAMPLES_PER_SEGMENT)).clear();
    }

    /**
     * Returns where along the segment the trace stopped; 0.5 marks failures not tied to a sample,
     * such as over-long, non-finite or out-of-bounds segments.
     */
    private static SegmentTrace trace(ServerLevel server, Entity npc, Vec3 start, Vec3 end, CollisionBudget budget) {
        Vec3 displacement = end.m_82546_(start);
        double length = displacement.m_82553_();
        if (!Double.isFinite(length) || length > MAX_ROUTE_DISTANCE) {
            return SegmentTrace.blocked(0.5);
        }
        if (length * length < MIN_SEGMENT_LENGTH_SQR) {
            return segmentBoundsLoaded(server, npc, start, end) ? SegmentTrace.CLEAR : SegmentTrace.blocked(1.0);
        }
        if (!segmentBoundsLoaded(server, npc, start, end)) {
            return SegmentTrace.blocked(0.5);
        }
        int samples = Math.max(1, (int) Math.ceil(length / SAMPLE_STEP));
        if (samples > MAX_SAMPLES_PER_SEGMENT) {
            return SegmentTrace.blocked(0.5);
        }
        // The body box is moved by the offset from the NPC's current position to each sample, so
        // start need not be where the NPC stands.
        AABB body = npc.m_20191_();
        Vec3 bodyOrigin = npc.m_20182_();
        // Sampling begins at fraction 1/samples, so the start position itself is never tested, and
        // the last sample is the end point.
        for (int sample = 1; sample <= samples; sample++) {
            double fraction = (double) sample / samples;
            // Running out of budget reports the sample's fraction, just as a real hit does.
            if (!budget.tryConsume()) {
                return SegmentTrace.blocked(fraction);
            }
            Vec3 samplePosition = start.m_82549_(displacement.m_82490_(fraction));
            AABB sampleBody = body.m_82383_(samplePosition.m_82546_(bodyOrigin));
            if (!server.m_45756_(npc, sampleBody)) {
                return SegmentTrace.blocked(fraction);
            }
        }
        return SegmentTrace.CLEAR;
    }

    /** The swept body must stay inside the build height and world border, over a bounded set of loaded chunks. */
    private static boolean segmentBoundsLoaded(ServerLevel server, Entity npc, Vec3 start, Vec3 end) {
        AABB body = npc.m_20191_();
        Vec3 origin = npc.m_20182_();
        AABB startBody = body.m_82383_(start.m_82546_(origin));
        AABB endBody = body.m_82383_(end.m_82546_(origin));
        // A box spanning the start and end bodies, grown by 0.001, covers every position in
        // between.
        AABB sweptBounds = startBody.m_82367_(endBody).m_82400_(0.001);
        if (sweptBounds.f_82289_ < server.m_141937_() || sweptBounds.f_82292_ > server.m_151558_()
                || sweptBounds.f_82288_ < server.m_6857_().m_61955_()
                || sweptBounds.f_82291_ > server.m_6857_().m_61957_()
                || sweptBounds.f_82290_ < server.m_6857_().m_61956_()
                || sweptBounds.f_82293_ > server.m_6857_().m_61958_()) {
            return false;
        }
        // Example: x from -0.5 to 17.3 floors to -1 and 17, which covers chunks -1 to 1.
        int minChunkX = floorToChunk(sweptBounds.f_82288_);
        int maxChunkX = floorToChunk(sweptBounds.f_82291_);
        int minChunkZ = floorToChunk(sweptBounds.f_82290_);
        int maxChunkZ = floorToChunk(sweptBounds.f_82293_);
        // A long product keeps a huge span from overflowing; more than 64 chunks, such as a 9 by 8
        // area, fails.
        long chunkCount = (long) (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1);
        if (chunkCount > MAX_CHUNKS_PER_SEGMENT) {
            return false;
        }
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                // A null result from m_7131_ for any covered chunk fails the check.
                if (server.m_7726_().m_7131_(chunkX, chunkZ) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Turns the horizontal part of delta a quarter turn, so (x, z) becomes (-z, x), which is
     * perpendicular to the travel line.
     */
    private static Vec3 lateralDirection(Entity npc, Vec3 delta) {
        Vec3 horizontal = new Vec3(delta.f_82479_, 0.0, delta.f_82481_);
        if (horizontal.m_82556_() >= MIN_SEGMENT_LENGTH_SQR) {
            Vec3 direction = horizontal.m_82541_();
            return new Vec3(-direction.f_82481_, 0.0, direction.f_82479_);
        }
        // Purely vertical movement: pick a sideways direction spread by entity id.
        double angle = npc.m_19879_() * 0.754877666 * Math.PI * 2.0;
        return new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
    }

    private static int floorToChunk(double coordinate) {
        // Flooring before the shift sends negatives down: -0.5 gives chunk -1, not 0.
        return (int) Math.floor(coordinate) >> 4;
    }

    private static boolean finite(Vec3 value) {
        return Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_) && Double.isFinite(value.f_82481_);
    }

    /**
     * direct is true when firstWaypoint is the destination itself and false when it is a detour
     * point.
     */
    public record Route(Vec3 firstWaypoint, boolean direct) {
    }

    private record Offset(double lateral, double vertical) {
    }

    /**
     * blockedFraction is 1.0 for CLEAR and otherwise the point along the segment where the trace
     * stopped.
     */
    private record SegmentTrace(boolean clear, double blockedFraction) {
        private static final SegmentTrace CLEAR = new SegmentTrace(true, 1.0);

        private static SegmentTrace blocked(double blockedFraction) {
            return new SegmentTrace(false, blockedFraction);
        }
    }

    /**
     * Mutable count of box checks left, shared by all the traces of one call.
     */
    private static final class CollisionBudget {
        private int remaining;

        private CollisionBudget(int remaining) {
            this.remaining = remaining;
        }

        private boolean tryConsume() {
            if (remaining <= 0) {
                return false;
            }
            remaining--;
            return true;
        }

        private boolean exhausted() {
            return remaining <= 0;
        }
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
