/*
 * Steers an NPC's companion flight one tick at a time, either outward along a given direction or
 * down to the ground, keeping a Route per NPC in a weak map. move() acts at most once per f_19797_
 * value. It replans a waypoint through NpcFlightRoutePlanner every 10 ticks, or sooner when the
 * waypoint is missing or nearly reached, then applies one short step toward it after a clearance
 * check. stop() drops the route and ends companion flight, and active() reports whether a route is
 * held.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.npc.ai.NpcFlightRoutePlanner;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/** Per-tick companion-flight steering for NPCs flying outward or landing. */
final class SectDepartureFlight {
    /**
     * Keys are weak, so an entry disappears once its NPC is no longer referenced elsewhere; the
     * map has no synchronization of its own.
     */
    private static final WeakHashMap<WanderingCultivatorEntity, Route> ROUTES = new WeakHashMap<>();

    /**
     * tick starts at Integer.MIN_VALUE so the first call never matches it; planAt is the tick from
     * which the next replan is due; a null waypoint means there is nothing to steer toward.
     */
    private static final class Route {
        int tick = Integer.MIN_VALUE;
        int planAt;
        Vec3 waypoint;
    }

    private SectDepartureFlight() {
    }

    static boolean active(WanderingCultivatorEntity npc) {
        return ROUTES.containsKey(npc);
    }

    static void stop(WanderingCultivatorEntity npc) {
        // Companion flight is ended only when a route existed, so a second stop() does nothing.
        if (ROUTES.remove(npc) != null) {
            npc.stopCompanionFlight();
        }
    }

    static boolean move(WanderingCultivatorEntity npc, Vec3 outward, boolean landing) {
        if (!(npc.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        var previous = ROUTES.get(npc);
        // A repeat call in the same tick returns true without stepping again, so one NPC is never
        // moved twice per tick.
        if (previous != null && previous.tick == npc.f_19797_) {
            return true;
        }
        // If the flight cannot be kept, the route is dropped and false tells the caller the flight
        // is over.
        if (!npc.maintainCompanionFlight()) {
            stop(npc);
            return false;
        }
        Route route = ROUTES.computeIfAbsent(npc, ignored -> new Route());
        if (route.tick == npc.f_19797_) {
            return true;
        }
        route.tick = npc.f_19797_;
        npc.m_21573_().m_26573_();
        if (npc.f_19797_ >= route.planAt || route.waypoint == null
                || npc.m_20182_().m_82557_(route.waypoint) < 1.0D) {
            // For example, planning at tick 200 sets the next plan for tick 210, unless the
            // waypoint is lost or reached first.
            route.planAt = npc.f_19797_ + 10;
            Vec3 aim;
            if (landing) {
                var pos = npc.m_20183_();
                // If the radius-2 halo around the position is not resident, it returns true with
                // the old waypoint, and the replan waits the 10 ticks just scheduled.
                if (!ChunkResidency.isHaloResident(level, pos, 2)) {
                    return true;
                }
                int y = SectGround.feetY(level, pos.m_123341_(), pos.m_123343_(), pos.m_123342_());
                // Landing ends only within 0.2 of the found feet height with the block below
                // passing the m_60783_ check for its UP face: motion is zeroed, the route stopped
                // and false returned.
                if (Math.abs(npc.m_20186_() - y) < 0.2D
                        && level.m_8055_(new BlockPos(pos.m_123341_(), y - 1, pos.m_123343_()))
                                .m_60783_(level, new BlockPos(pos.m_123341_(), y - 1, pos.m_123343_()), Direction.UP)) {
                    npc.m_20256_(Vec3.f_82478_);
                    stop(npc);
                    return false;
                }
                aim = new Vec3(npc.m_20185_(), y, npc.m_20189_());
            } else if (npc.m_20096_()) {
                aim = npc.m_20182_().m_82520_(0.0D, 3.0D, 0.0D);
            } else {
                aim = npc.m_20182_().m_82549_(outward.m_82541_().m_82490_(12.0D));
            }
            Vec3 delta = aim.m_82546_(npc.m_20182_());
            // The planner target lies at most 12 away along the aim, with a budget of 120.
            var plan = NpcFlightRoutePlanner.plan(npc,
                    npc.m_20182_().m_82549_(delta.m_82541_().m_82490_(Math.min(12.0D, delta.m_82553_()))), 120);
            // When outward flight finds no plan, it falls back to a point 3 above with a budget of
            // 80; landing gets no fallback.
            if (plan == null && !landing) {
                plan = NpcFlightRoutePlanner.plan(npc, npc.m_20182_().m_82520_(0.0D, 3.0D, 0.0D), 80);
            }
            route.waypoint = plan == null ? null : plan.firstWaypoint();
        }
        // With no waypoint the NPC hovers with zero motion but still reports true, so the caller
        // keeps the flight alive.
        if (route.waypoint == null) {
            npc.m_20256_(Vec3.f_82478_);
            return true;
        }
        Vec3 delta = route.waypoint.m_82546_(npc.m_20182_());
        // The step length is min(0.4, 0.4 × distance): a waypoint 0.5 away gives 0.2, one 3 away
        // gives 0.4.
        Vec3 step = delta.m_82541_().m_82490_(Math.min(0.4D, delta.m_82553_() * 0.4D));
        // A blocked step clears the waypoint, which forces a replan on the next tick.
        if (!NpcFlightRoutePlanner.isImmediateStepClear(npc, step)) {
            route.waypoint = null;
            npc.m_20256_(Vec3.f_82478_);
            return true;
        }
        npc.m_20256_(step);
        npc.f_19789_ = 0.0F;
        if (step.m_165925_() > 1.0E-3D) {
            // Yaw is atan2(-x, z) in degrees, so a step along +z gives 0 and one along +x gives
            // -90.
            float yaw = (float) Math.toDegrees(Math.atan2(-step.f_82479_, step.f_82481_));
            npc.m_146922_(yaw);
            npc.m_5618_(yaw);
            npc.m_5616_(yaw);
        }
        return true;
    }
}
