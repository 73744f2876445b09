/*
 * Flies a sect NPC around its floating island using a numbered phase machine. The phase is stored
 * in the NPC's persistent data, so the route carries over from tick to tick. tick first screens
 * out NPCs that are off a server level, have no sect membership, or are busy. It hands islands
 * accepted by SkySectPlan.modern to SkySectTravel. For other islands, phase 0 is grounded guard
 * duty, phase 1 climbs above the dock, phase 2 patrols a 24-point ring, and phases 3 to 6 bring
 * the NPC back to the dock. approachCorpse keeps its own phase record, and both paths steer
 * through move. returnReserve and canRecoverCorpse turn distances into qi budgets using the NPC's
 * flight upkeep.
 */
package com.teldavo.cultivation.worldgen.floating;

import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.npc.ai.NpcFlightRoutePlanner;

import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Server-side undock, ring patrol, visitor hovering, and return to the dock. */
public final class FloatingSectFlight {
    /**
     * Key of the compound in each NPC's persistent data that holds Phase, Waypoint, Resting,
     * Hovering, AscentX/Z and move's RouteX/Y/Z, RouteValid and RetryTick. airborneGuards also
     * reads it from other guards.
     */
    private static final String STATE = "FloatingSectFlight";

    /**
     * Longest step move applies in one tick, and the navigation speed used for walking to the
     * dock.
     */
    private static final double SPEED = 0.8D;
    /**
     * Patrol ring radius around the sect center. The outward climb and the corpse corridor sit at
     * RING_RADIUS + 8 = 84, and the guard-count box extends RING_RADIUS + 52 = 128.
     */
    private static final double RING_RADIUS = 76.0D;

    private FloatingSectFlight() {}

    /**
     * Returns false when it takes no action (this includes non-guards in phase 0). Otherwise it
     * returns true after steering, hovering, grounding or pathing the NPC.
     */
    public static boolean tick(WanderingCultivatorEntity npc) {
        if (!(npc.m_9236_() instanceof ServerLevel level) || !npc.hasSectMembership() || npc.isNpcSoulState()
                || npc.m_5448_() != null || npc.isCombatActionSuppressedByControl()) return false;
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.byId(npc.getSectId()).orElse(null);
        if (sect == null || sect.floatingIsland.m_128456_()) return false;
        npc.ensureFloatingSectTravelEquipment();
        FloatingSectInheritance.deliver(npc, sect);
        if (SkySectPlan.modern(sect.floatingIsland)) {
            return SkySectTravel.tick(npc, sect);
        }

        // If the key is absent, the compound is stored under STATE so that later writes to route
        // persist with the NPC.
        CompoundTag route = npc.getPersistentData().m_128469_(STATE);
        if (!npc.getPersistentData().m_128441_(STATE)) npc.getPersistentData().m_128365_(STATE, route);
        Vec3 dock = dock(sect);
        // Origin is stored as a packed long. Its Y plus 75 gives the cruise height y, which every
        // airborne phase uses.
        double y = BlockPos.m_122022_(sect.floatingIsland.m_128454_("Origin")).m_123342_() + 75.0D;
        // FloatingSectInheritance.seek can claim the tick only while the NPC is grounded in phase
        // 0.
        if (route.m_128451_("Phase") == 0 && FloatingSectInheritance.seek(npc, sect)) return true;
        // Being more than 15 below the dock or more than 100 horizontally from the center forces
        // the return path at phase 3. NPCs already at phase 3 or later keep their phase.
        boolean beyondBoundedSearch = npc.m_20186_() < dock.f_82480_ - 15.0D
                || horizontalDistance(npc.m_20182_(), Vec3.m_82512_(sect.center)) > 100.0D;
        if (beyondBoundedSearch && route.m_128451_("Phase") < 3) setPhase(npc, route, 3);
        boolean guard = npc.getSectRole() == SectRole.GUARD_DISCIPLE;
        // Phase 0: only guard disciples act. They are kept grounded, and a trading freeze holds
        // them in place.
        if (route.m_128451_("Phase") == 0) {
            if (!guard) return false;
            npc.groundFloatingSectFlight();
            npc.setFloatingSectActivity(false);
            if (npc.isTradingFreeze()) return true;
            // Resting clears once qi reaches maximum. A guard that has just landed or given up
            // flight must therefore refill fully before it can take off again.
            if (route.m_128471_("Resting") && npc.getCurrentQi() >= npc.getMaxQi()) route.m_128379_("Resting", false);
            boolean refreshed = !route.m_128471_("Resting") && npc.getCurrentQi() >= npc.getMaxQi();
            // Take-off is limited to fewer than three airborne guards of this sect. The count does
            // not include this NPC, because it is still in phase 0.
            if (refreshed && airborneGuards(level, sect) < 3) {
                if (npc.m_20238_(dock) < 2.25D && npc.m_20096_()) {
                    // The starting ring point comes from the UUID hash. floorMod keeps it in 0..23
                    // even for a negative hash, which spreads guards around the ring.
                    route.m_128405_("Waypoint", Math.floorMod(npc.m_20148_().hashCode(), 24));
                    setPhase(npc, route, 1);
                } else if (npc.f_19797_ % 20 == 0) {
                    npc.m_21573_().m_26519_(dock.f_82479_, dock.f_82480_, dock.f_82481_, SPEED);
                }
            } else if (npc.f_19797_ % 80 == 0) {
                // Guards that cannot take off cycle through four stations every 80 ticks. The
                // stations are 3 source units apart in x, from -42 to -51; for example, offset 2
                // gives source x -48.
                int offset = Math.floorMod(npc.f_19797_ / 80 + npc.m_19879_(), 4);
                Vec3 station = Vec3.m_82539_(FloatingSectLayout.world(
                        sect.floatingIsland, FloatingSectLayout.source(-42 - offset * 3, 106, -18)));
                npc.m_21573_().m_26519_(station.f_82479_, station.f_82480_, station.f_82481_, 0.65D);
            }
            return true;
        }

        // From here on the NPC is airborne. Ground navigation is stopped so that only move drives
        // its motion.
        npc.setFloatingSectActivity(true);
        npc.m_21573_().m_26573_();
        if (npc.m_5803_()) npc.m_5796_();
        // Once qi drops to the reserve, any phase below 3 switches to the return.
        long reserve = returnReserve(npc, dock, y);
        if (route.m_128451_("Phase") < 3 && npc.getCurrentQi() <= reserve) setPhase(npc, route, 3);
        // While a trading freeze holds the NPC on its return, the ServerPlayer from m_7962_ is
        // shown the returning message.
        if (route.m_128451_("Phase") >= 3 && npc.isTradingFreeze()
                && npc.m_7962_() instanceof net.minecraft.server.level.ServerPlayer t) {
            t.m_6915_(); t.m_5661_(Component.m_237115_("message.teldavo_cultivation.floating_sect_returning"), true);
        }
        // A grounded NPC on the return stays grounded until qi reaches min(max qi, reserve). When
        // the reserve exceeds max qi, this means waiting for a full refill.
        if (npc.m_20096_() && route.m_128451_("Phase") >= 3 && npc.getCurrentQi() < Math.min(npc.getMaxQi(), reserve)) {
            npc.groundFloatingSectFlight();
            return true;
        }
        // If flight cannot be kept up, the NPC lands where it is, is marked Resting, and drops to
        // phase 0.
        if (!npc.maintainFloatingSectFlight()) {
            npc.groundFloatingSectFlight(); route.m_128379_("Resting", true); setPhase(npc, route, 0); return true;
        }

        Vec3 target;
        int phase = route.m_128451_("Phase");
        // Phase 1 rises to cruise height straight above the dock, then begins the patrol.
        if (phase == 1) {
            target = new Vec3(dock.f_82479_, y, dock.f_82481_);
            if (npc.m_20238_(target) < 2.0D) setPhase(npc, route, 2);
        } else if (phase == 2) {
            // Players count as threats only while the NPC is at least radius + 3 horizontally
            // outside the sect. Of the players that pass the filters, the nearest by m_20280_ is
            // chosen.
            boolean outside = horizontalDistance(npc.m_20182_(), Vec3.m_82512_(sect.center))
                    >= sect.radius + 3.0D;
            ServerPlayer threat = level.m_6907_().stream()
                    .filter(player -> outside && !player.m_5833_()
                            && !data.isEnemyOfSect(sect.id, player)
                            && npc.m_20280_(player) <= 100.0D && npc.m_142582_(player))
                    .min(Comparator.comparingDouble(npc::m_20280_)).orElse(null);
            // While hovering, velocity is zeroed. atan2 gives an angle from +X, and subtracting 90
            // degrees converts it to entity yaw so the body faces the threat.
            if (threat != null || npc.isTradingFreeze()) {
                npc.m_20256_(Vec3.f_82478_);
                if (threat != null) { npc.m_21563_().m_24960_(threat, 30.0F, 30.0F); npc.m_146922_((float)Math.toDegrees(Math.atan2(threat.m_20189_() - npc.m_20189_(), threat.m_20185_() - npc.m_20185_())) - 90F); npc.f_20883_ = npc.m_146908_(); }
                route.m_128379_("Hovering", true);
                return true;
            }
            route.m_128379_("Hovering", false);
            int waypoint = route.m_128451_("Waypoint");
            // Each ring index is 15 degrees. For example, waypoint 6 gives pi/2, so the target is
            // center.x + 0.5 and center.z + 0.5 + 76. Reaching a point advances the index, so the
            // ring is flown in order.
            double angle = Math.PI * 2.0D * Math.floorMod(waypoint, 24) / 24.0D;
            target = new Vec3(sect.center.m_123341_() + 0.5D + Math.cos(angle) * RING_RADIUS, y,
                    sect.center.m_123343_() + 0.5D + Math.sin(angle) * RING_RADIUS);
            if (npc.m_20238_(target) < 4.0D) route.m_128405_("Waypoint", waypoint + 1);
        } else if (phase == 3) {
            // Already at cruise height: skip the outward climb and head straight over the dock in
            // phase 5.
            if (npc.m_20186_() >= y - 1.0D) {
                setPhase(npc, route, 5);
                target = new Vec3(dock.f_82479_, y, dock.f_82481_);
                move(npc, route, target); return true;
            }
            // Otherwise the NPC flies level, away from the center, to a point 84 out so that it
            // climbs outside the island. A near-zero offset falls back to +X.
            Vec3 outward = npc.m_20182_().m_82546_(Vec3.m_82512_(sect.center)).m_82542_(1, 0, 1);
            if (outward.m_82556_() < 1.0D) outward = new Vec3(1, 0, 0);
            outward = outward.m_82541_().m_82490_(RING_RADIUS + 8.0D);
            target = new Vec3(sect.center.m_123341_() + 0.5D + outward.f_82479_, npc.m_20186_(),
                    sect.center.m_123343_() + 0.5D + outward.f_82481_);
            // The reached point is saved so that phase 4 can climb vertically there to y.
            if (horizontalDistance(npc.m_20182_(), target) < 1.5D) {
                route.m_128347_("AscentX", target.f_82479_); route.m_128347_("AscentZ", target.f_82481_);
                setPhase(npc, route, 4);
            }
        } else if (phase == 4) {
            target = new Vec3(route.m_128459_("AscentX"), y, route.m_128459_("AscentZ"));
            if (npc.m_20238_(target) < 2.0D) setPhase(npc, route, 5);
        } else if (phase == 5) {
            // Phase 5 cruises over the dock until within 0.55 horizontally. Phase 6 then descends
            // onto the dock itself.
            target = new Vec3(dock.f_82479_, y, dock.f_82481_);
            if (horizontalDistance(npc.m_20182_(), dock) < 0.55D) setPhase(npc, route, 6);
        } else {
            target = dock;
            // Landing grounds the NPC, nudges it downward, marks it Resting and resets to phase 0.
            if (npc.m_20238_(target) < 0.36D) {
                npc.groundFloatingSectFlight(); npc.m_20334_(0D, -0.05D, 0D); route.m_128379_("Resting", true); setPhase(npc, route, 0); return true;
            }
        }
        move(npc, route, target);
        return true;
    }

    /**
     * Counts guard disciples of this sect inside the 128-block box whose stored Phase is above 0.
     */
    private static int airborneGuards(ServerLevel level, SectSavedData.SectRecord sect) {
        return level.m_6443_(WanderingCultivatorEntity.class, new AABB(sect.center).m_82400_(RING_RADIUS + 52.0D),
                guard -> sect.id.equals(guard.getSectId())
                        && guard.getSectRole() == SectRole.GUARD_DISCIPLE
                        && guard.getPersistentData().m_128469_(STATE).m_128451_("Phase") > 0).size();
    }

    /**
     * Modern plans that are not original dock at the first island's SkyIslandKind dock. All other
     * plans map the layout source point (-42, 106, -18) into the world.
     */
    public static Vec3 dock(SectSavedData.SectRecord sect) {
        if (SkySectPlan.modern(sect.floatingIsland) && !SkySectPlan.original(sect.floatingIsland))
            return Vec3.m_82539_(SkyIslandKind.dock(SkySectPlan.islands(sect.floatingIsland).get(0)));
        return Vec3.m_82539_(FloatingSectLayout.world(sect.floatingIsland, FloatingSectLayout.source(-42, 106, -18)));
    }

    public static boolean canRecoverCorpse(WanderingCultivatorEntity npc, Entity corpse) {
        // The estimated time in seconds is ceil((2 * m_20270_ + 300) / 16) + 15. With 50 for that
        // term, this gives 25 + 15 = 40, so qi divided by upkeep must exceed 40. Clamping upkeep
        // to at least 1 avoids dividing by zero.
        long seconds = (long)Math.ceil((npc.m_20270_(corpse) * 2.0D + 300.0D) / 16.0D) + 15L;
        return npc.getCurrentQi() / Math.max(1L, npc.floatingSectFlightUpkeep()) > seconds;
    }

    /** Flies out to a corpse through the outer corridor; false when the flight can't start or be kept up. */
    public static boolean approachCorpse(WanderingCultivatorEntity npc, SectSavedData.SectRecord sect, Entity corpse) {
        if (SkySectPlan.modern(sect.floatingIsland)) return SkySectCorpseFlight.approach(npc, sect, corpse);
        CompoundTag data = npc.getPersistentData();
        // Corpse flight uses its own compound, so its Phase never overwrites the patrol Phase
        // under STATE.
        CompoundTag route = data.m_128469_("FloatingCorpseFlight");
        if (!data.m_128441_("FloatingCorpseFlight")) data.m_128365_("FloatingCorpseFlight", route);
        Vec3 dock = SkySectPlan.modern(sect.floatingIsland)
                ? SkySectTravel.recoveryDock(npc, sect) : dock(sect);
        double y = SkySectPlan.modern(sect.floatingIsland)
                ? SkySectTravel.cruise(sect)
                : BlockPos.m_122022_(sect.floatingIsland.m_128454_("Origin")).m_123342_() + 75.0D;
        int phase = route.m_128451_("Phase");
        // Phase 0 checks the qi budget first. An NPC far below the dock jumps to phase 3; one at
        // cruise height or near the dock starts at phase 1. Otherwise it walks to the dock,
        // replanning the path every 20 ticks, and fails if no path or only a partial path is
        // found.
        if (phase == 0) {
            if (!canRecoverCorpse(npc, corpse)) return false;
            if (npc.m_20186_() < dock.f_82480_ - 15.0D || npc.m_20186_() >= y - 1.0D
                    || npc.m_20182_().m_82557_(dock) <= 4.0D) phase = npc.m_20186_() < dock.f_82480_ - 15.0D ? 3 : 1;
            else {
                if (npc.f_19797_ % 20 == 0) {
                    Path path = npc.m_21573_().m_7864_(BlockPos.m_274446_(dock), 1);
                    if (path == null || !path.m_77403_()) return false;
                    npc.m_21573_().m_26536_(path, SPEED);
                }
                return true;
            }
            route.m_128405_("Phase", phase);
        }
        if (!npc.maintainFloatingSectFlight()) return false;
        npc.setFloatingSectActivity(true);
        npc.m_21573_().m_26573_();
        // The corridor lies 84 from the center, in the corpse's direction, at cruise height.
        Vec3 outward = corpse.m_20182_().m_82546_(Vec3.m_82512_(sect.center)).m_82542_(1, 0, 1);
        if (outward.m_82556_() < 1.0D) outward = new Vec3(1, 0, 0);
        outward = outward.m_82541_().m_82490_(RING_RADIUS + 8.0D);
        Vec3 corridor = new Vec3(sect.center.m_123341_() + 0.5D + outward.f_82479_, y,
                sect.center.m_123343_() + 0.5D + outward.f_82481_);
        if (SkySectPlan.modern(sect.floatingIsland))
            corridor = SkySectTravel.recoveryCorridor(npc, sect, y);
        // Phase 1 rises over the dock, phase 2 flies to the corridor, phase 3 descends at the
        // corridor to 2 above the corpse, and phase 4 closes in on the corpse.
        Vec3 target = switch (phase) {
            case 1 -> new Vec3(dock.f_82479_, y, dock.f_82481_);
            case 2 -> corridor;
            case 3 -> new Vec3(corridor.f_82479_, corpse.m_20186_() + 2.0D, corridor.f_82481_);
            default -> corpse.m_20182_().m_82520_(0D, 0.5D, 0D);
        };
        // The phase advances on arrival and is capped at 4. Clearing RouteValid makes move replan
        // toward the new target.
        if (npc.m_20238_(target) < 2.0D && phase < 4) {
            route.m_128405_("Phase", phase + 1); route.m_128379_("RouteValid", false);
        }
        move(npc, route, target);
        return true;
    }

    public static long returnReserve(WanderingCultivatorEntity npc, Vec3 dock, double cruiseY) {
        // Worked example: 100 horizontal, NPC at cruise height, dock 75 below cruise. This gives
        // 100 + 0 + 75 + 64 = 239, and ceil(239 / 16) + 8 = 23 ticks of upkeep.
        double distance = horizontalDistance(npc.m_20182_(), dock) + Math.abs(cruiseY - npc.m_20186_())
                + Math.abs(cruiseY - dock.f_82480_) + 64.0D;
        long ticks = (long)Math.ceil(distance / 16.0D) + 8L;
        long upkeep = npc.floatingSectFlightUpkeep();
        // The product is clamped to Long.MAX_VALUE before it can overflow. The result is never
        // below a third of max qi.
        long spend = upkeep > Long.MAX_VALUE / ticks ? Long.MAX_VALUE : upkeep * ticks;
        return Math.max(spend, npc.getMaxQi() / 3L);
    }

    static void move(WanderingCultivatorEntity npc, CompoundTag route, Vec3 target) {
        Vec3 waypoint = new Vec3(route.m_128459_("RouteX"), route.m_128459_("RouteY"), route.m_128459_("RouteZ"));
        // Replanning happens every 10 ticks, whenever the route is invalid, or when the cached
        // waypoint is reached.
        if (npc.f_19797_ % 10 == 0 || !route.m_128471_("RouteValid") || npc.m_20238_(waypoint) < 0.49D) {
            Vec3 desired = target.m_82546_(npc.m_20182_());
            // The goal is capped at 64 blocks from the NPC, so the planner only gets a goal within
            // that reach.
            if (desired.m_82553_() > 64.0D) desired = desired.m_82541_().m_82490_(64.0D);
            // After a failed or blocked route, the NPC holds still until RetryTick, which limits
            // planning to once every 10 game ticks.
            if (!route.m_128471_("RouteValid")
                    && npc.m_9236_().m_46467_() < route.m_128454_("RetryTick")) {
                npc.m_20256_(Vec3.f_82478_);
                return;
            }
            route.m_128356_("RetryTick", npc.m_9236_().m_46467_() + 10L);
            NpcFlightRoutePlanner.Route plan = NpcFlightRoutePlanner.plan(npc, npc.m_20182_().m_82549_(desired));
            route.m_128379_("RouteValid", plan != null);
            if (plan == null) { npc.m_20256_(Vec3.f_82478_); return; }
            waypoint = plan.firstWaypoint(); route.m_128347_("RouteX", waypoint.f_82479_);
            route.m_128347_("RouteY", waypoint.f_82480_); route.m_128347_("RouteZ", waypoint.f_82481_);
        }
        Vec3 movement = waypoint.m_82546_(npc.m_20182_());
        // Each tick moves at most SPEED toward the first waypoint. A blocked step invalidates the
        // route and stops the NPC.
        if (movement.m_82553_() > SPEED) movement = movement.m_82541_().m_82490_(SPEED);
        if (!NpcFlightRoutePlanner.isImmediateStepClear(npc, movement)) {
            route.m_128379_("RouteValid", false);
            npc.m_20256_(Vec3.f_82478_);
            return;
        }
        npc.m_20256_(movement); npc.f_19812_ = true; npc.f_19789_ = 0F;
        npc.m_21563_().m_24950_(waypoint.f_82479_, waypoint.f_82480_ + npc.m_20192_(), waypoint.f_82481_, 30F, 20F);
    }

    /**
     * Every phase change clears RouteValid and Hovering, so the next move plans afresh toward the
     * new target.
     */
    private static void setPhase(WanderingCultivatorEntity npc, CompoundTag route, int phase) {
        route.m_128405_("Phase", phase); route.m_128379_("RouteValid", false); route.m_128379_("Hovering", false);
    }

    /**
     * Distance in the X/Z plane only, ignoring height.
     */
    private static double horizontalDistance(Vec3 first, Vec3 second) { return Math.hypot(first.f_82479_ - second.f_82479_, first.f_82481_ - second.f_82481_); }
}
