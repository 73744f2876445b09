/*
 * Drives sect NPCs that live on a floating island sect: they idle, patrol on foot, walk bridges,
 * or fly between the sect's islands. All progress is kept in a "SkyTravel" compound in the NPC's
 * persistent data, whose integer "Phase" selects the behaviour: 0 grounded, 1 walking to the
 * launch block, 2 escaping from below an island, 3 climbing, 4 cruising, 5 descending, 6 patrol
 * circling, 7 bridge walking. tick is the per-tick entry point; it picks a trip in phase 0 and
 * then hands off to fly or to SkySectBridgeTravel. beginFlight and phase are the only places that
 * reset per-leg keys.
 */
package com.teldavo.cultivation.worldgen.floating;

import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.sect.SectSavedData.SectRecord;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.npc.ai.NpcFlightRoutePlanner;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public final class SkySectTravel {
    private static final String KEY = "SkyTravel";

    private SkySectTravel() {
    }

    /**
     * Returns true when this handler took over the NPC for the tick, and false when there are no
     * islands or the NPC stays idle in phase 0.
     */
    public static boolean tick(WanderingCultivatorEntity npc, SectRecord record) {
        ServerLevel level = (ServerLevel) npc.m_9236_();
        List<CompoundTag> islands = SkySectPlan.islands(record.floatingIsland);
        if (islands.isEmpty()) return false;
        CompoundTag state = npc.getPersistentData().m_128469_(KEY);
        // The compound read just above is stored under KEY when absent, so later writes to state
        // are kept on the NPC.
        if (!npc.getPersistentData().m_128441_(KEY)) npc.getPersistentData().m_128365_(KEY, state);
        // A stored home index beyond the list is clamped: with 3 islands and SkyHome 5, home
        // becomes 2.
        int home = Math.min(islands.size() - 1, npc.getPersistentData().m_128451_("SkyHome"));
        int current = nearest(islands, npc.m_20182_());
        Vec3 nearby = dock(islands.get(current));
        boolean gate = npc.getPersistentData().m_128471_("SkyGateDuty");
        boolean guard = npc.getSectRole() == SectRole.GUARD_DISCIPLE && !gate;
        // Counts as fallen when more than 16 blocks below the nearest dock, or more than 80 blocks
        // away horizontally and over 5 blocks below it.
        boolean fell = npc.m_20186_() < nearby.f_82480_ - 16.0
                || horizontal(npc.m_20182_(), nearby) > 80.0 && npc.m_20186_() < nearby.f_82480_ - 5.0;
        double cruise = cruise(record);
        int activePhase = state.m_128451_("Phase");
        // A fall while walking to launch (1) or across a bridge (7) drops the walk and restarts
        // flight in escape mode, so phase becomes 2.
        if (fell && (activePhase == 1 || activePhase == 7)) {
            state.m_128473_("Walk");
            npc.m_21573_().m_26573_();
            beginFlight(npc, state, islands, current, home, false, true);
        }
        if (state.m_128451_("Phase") == 0) {
            // Inheritance seeking takes priority over every other idle behaviour.
            if (FloatingSectInheritance.seek(npc, record)) return true;
            // Gate-duty NPCs stay grounded: they stop and face a nearby visitor, otherwise every
            // 40 ticks they walk back to the home dock if more than 2 blocks away (squared
            // distance 4).
            if (fell) beginFlight(npc, state, islands, current, home, false, true);
            else if (gate) { npc.groundFloatingSectFlight(); npc.setFloatingSectActivity(false); ServerPlayer visitor = visitor(npc, record, false); if (visitor != null || npc.isTradingFreeze()) { npc.m_21573_().m_26573_(); if (visitor != null) face(npc, visitor); } else if (npc.f_19797_ % 40 == 0 && npc.m_20238_(dock(islands.get(home))) > 4.0) { Vec3 p = dock(islands.get(home)); npc.m_21573_().m_26519_(p.f_82479_, p.f_82480_, p.f_82481_, .65); } return true; }
            else {
                // Resting lasts until qi is full again, so a landed NPC cannot relaunch
                // half-charged.
                if (state.m_128471_("Resting") && npc.getCurrentQi() >= npc.getMaxQi()) state.m_128379_("Resting", false);
                boolean ready = !state.m_128471_("Resting") && npc.getCurrentQi() >= npc.getMaxQi();
                // Guards launch a patrol only while fewer guards are airborne than the cap: Scale
                // 1 gives min(5, 4) = 4, and Scale 2 or more gives 5.
                if (guard && ready && level.m_46467_() >= state.m_128454_("LaunchRetry") && airborneGuards(level, record) < Math.min(5, 3 + record.floatingIsland.m_128451_("Scale")))
                    beginFlight(npc, state, islands, current, current, true, false);
                else if (guard) return groundPatrol(npc, islands.get(current));
                else if (level.m_46467_() >= state.m_128454_("NextTrip") && npc.f_19797_ % 40 == Math.floorMod(npc.m_19879_(), 40) && !npc.isTradingFreeze()) {
                    // Time of day 12500 to 23999 within the 24000-tick day counts as night, and at
                    // night the NPC heads home.
                    boolean night = Math.floorMod(level.m_46468_(), 24000) >= 12500;
                    int target = night ? home : Math.floorMod(npc.m_217043_().m_188502_(), islands.size());
                    // The next trip is scheduled at least 1000 ticks ahead, plus a random offset,
                    // whether or not this attempt starts a trip.
                    state.m_128356_("NextTrip", level.m_46467_() + 1000 + npc.m_217043_().m_188503_(1000));
                    // Gate islands are only targeted at night, and the target dock's chunk must be
                    // resident. A bridge walk is tried first; it does not need full qi, whereas
                    // flight runs only when no bridge trip began and the NPC is ready.
                    if (target != current && (night || SkyIslandKind.kind(islands.get(target)) != SkyIslandKind.GATE) && ChunkResidency.isResident(level, SkyIslandKind.dock(islands.get(target))) && !SkySectBridgeTravel.begin(npc, state, record, current, target) && ready) beginFlight(npc, state, islands, current, target, false, false);
                }
            }
            // Still in phase 0 after all checks means the NPC stays idle and other behaviours may
            // run.
            if (state.m_128451_("Phase") == 0) return false;
        }
        // While trading, an NPC that is idle or still walking to launch is held in place.
        if (npc.isTradingFreeze() && state.m_128451_("Phase") <= 1) { npc.m_21573_().m_26573_(); return true; }
        if (state.m_128451_("Phase") == 7) return SkySectBridgeTravel.walk(npc, state, islands);
        return fly(npc, record, state, islands, cruise);
    }

    /**
     * Runs one tick of an active flight; it always returns true, so the caller yields the tick to
     * it.
     */
    static boolean fly(WanderingCultivatorEntity npc, SectRecord record, CompoundTag state, List<CompoundTag> islands, double cruise) {
        ServerLevel level = (ServerLevel) npc.m_9236_();
        npc.setFloatingSectActivity(true);
        if (npc.m_20159_()) npc.m_8127_();
        if (npc.m_5803_()) npc.m_5796_();
        // Target is clamped into the island list, so a stale index after the island list shrinks
        // still lands somewhere valid.
        int target = Math.max(0, Math.min(islands.size() - 1, state.m_128451_("Target")));
        Vec3 landing = dock(islands.get(target));
        int phase = state.m_128451_("Phase");
        if (phase == 1) { approachLaunch(npc, state, cruise); return true; }
        // During patrol the qi reserve is measured for a return to island 0; otherwise it is
        // measured for the current landing.
        long reserve = FloatingSectFlight.returnReserve(npc, phase == 6 ? dock(islands.get(0)) : landing, cruise);
        // A patroller at or below its reserve gives up the circle, cruises to island 0 and will
        // rest there. A player trading with it is messaged about the return.
        if (phase == 6 && npc.getCurrentQi() <= reserve) { target = 0; state.m_128405_("Target", target); landing = dock(islands.get(target)); state.m_128379_("Patrol", false); state.m_128379_("Resting", true); phase(state, 4); phase = 4; if (npc.isTradingFreeze() && npc.m_7962_() instanceof ServerPlayer player) { player.m_6915_(); player.m_5661_(Component.m_237115_("message.teldavo_cultivation.floating_sect_returning"), true); } }
        npc.m_21573_().m_26573_();
        // Grounded with less qi than needed for the reserve (capped at max qi), the NPC waits on
        // the ground instead of taking off.
        if (npc.m_20096_() && npc.getCurrentQi() < Math.min(npc.getMaxQi(), reserve)) { npc.groundFloatingSectFlight(); return true; }
        // If flight cannot be kept up, the NPC lands in place, rests and returns to phase 0.
        if (!npc.maintainFloatingSectFlight()) { npc.groundFloatingSectFlight(); state.m_128379_("Resting", true); phase(state, 0); return true; }
        Vec3 destination = destination(npc, record, state, landing, cruise, phase);
        // A null destination means the phase logic already handled this tick, such as hovering,
        // landing or waiting for an escape point.
        if (destination == null) return true;
        FloatingSectFlight.move(npc, state, destination);
        // BlockedSince records the first tick the route became invalid. After more than 100 such
        // ticks in cruise or later phases, the NPC retargets the nearest island whose dock chunk
        // is resident and restarts the cruise.
        if (state.m_128471_("RouteValid")) state.m_128473_("BlockedSince");
        else if (!state.m_128441_("BlockedSince")) state.m_128356_("BlockedSince", level.m_46467_());
        else if (level.m_46467_() - state.m_128454_("BlockedSince") > 100 && phase >= 4) { state.m_128405_("Target", nearestResident(level, islands, npc.m_20182_())); state.m_128379_("Patrol", false); state.m_128379_("Resting", true); state.m_128473_("BlockedSince"); phase(state, 4); }
        return true;
    }

    // Phases: 2 escape from below the island, 3 climb to cruise height, 4 cruise over the landing, 5 descend, otherwise patrol circle.
    private static Vec3 destination(WanderingCultivatorEntity npc, SectRecord record, CompoundTag state, Vec3 landing, double cruise, int phase) {
        ServerLevel level = (ServerLevel) npc.m_9236_();
        Vec3 destination;
        if (phase == 2) {
            // The escape waypoint is recomputed when missing or every 20 ticks. If none exists,
            // motion is zeroed and the NPC waits.
            if (!state.m_128441_("EscapeX") || npc.f_19797_ % 20 == 0) { List<CompoundTag> islands = SkySectPlan.islands(record.floatingIsland); Vec3 escape = SkySectEscape.waypoint(npc, islands.get(nearest(islands, npc.m_20182_())), cruise); if (escape == null) { npc.m_20256_(Vec3.f_82478_); return null; } state.m_128347_("EscapeX", escape.f_82479_); state.m_128347_("EscapeY", escape.f_82480_); state.m_128347_("EscapeZ", escape.f_82481_); }
            // Within 0.8 blocks of the waypoint (squared 0.64), the NPC climbs from that column if
            // the ascent is clear; otherwise the waypoint is dropped so a new one is chosen.
            destination = new Vec3(state.m_128459_("EscapeX"), state.m_128459_("EscapeY"), state.m_128459_("EscapeZ")); if (npc.m_20238_(destination) < .64) { Vec3 top = new Vec3(npc.m_20185_(), cruise, npc.m_20189_()); if (SkySectEscape.ascentClear(npc, npc.m_20182_(), top.f_82480_)) { state.m_128347_("AscentX", npc.m_20185_()); state.m_128347_("AscentZ", npc.m_20189_()); phase(state, 3); } else state.m_128473_("EscapeX"); }
        } else if (phase == 3) {
            BlockPos launch = BlockPos.m_122022_(state.m_128454_("Launch"));
            // The ascent column recorded during escape or launch takes precedence over the launch
            // block's centre.
            destination = new Vec3(state.m_128441_("AscentX") ? state.m_128459_("AscentX") : launch.m_123341_() + .5, cruise, state.m_128441_("AscentZ") ? state.m_128459_("AscentZ") : launch.m_123343_() + .5);
            // Reaching cruise height leads to patrol circling (6) for patrol flights, otherwise to
            // cruising (4).
            if (npc.m_20238_(destination) < 1.0) phase(state, state.m_128471_("Patrol") ? 6 : 4);
        } else if (phase == 4) {
            destination = new Vec3(landing.f_82479_, cruise, landing.f_82481_);
            // Descent starts once within 0.45 blocks horizontally of the landing.
            if (horizontal(npc.m_20182_(), landing) < .45) phase(state, 5);
        } else if (phase == 5) {
            destination = landing;
            // Landing within 0.6 blocks (squared 0.36) grounds the NPC with a small downward nudge
            // and schedules the next trip 1200 ticks later.
            if (npc.m_20238_(landing) < .36) { npc.groundFloatingSectFlight(); npc.m_20334_(0, -0.05, 0); state.m_128379_("Resting", true); phase(state, 0); state.m_128356_("NextTrip", level.m_46467_() + 1200); return null; }
        } else {
            ServerPlayer visitor = visitor(npc, record, true);
            // A patroller stops and hovers while a visitor is near or while trading.
            if (visitor != null || npc.isTradingFreeze()) { npc.m_20256_(Vec3.f_82478_); if (visitor != null) face(npc, visitor); state.m_128379_("Hovering", true); return null; }
            // The patrol circle has 32 points: Waypoint 8 gives an angle of 8·2π/32 = π/2.
            state.m_128379_("Hovering", false); double angle = Math.floorMod(state.m_128451_("Waypoint"), 32) * Math.PI * 2 / 32;
            // Without a protection array the radius grows with Scale and is capped at 180: Scale 2
            // gives 70 + 60 = 130, and Scale 4 would give 190, so 180 is used.
            double radius = record.hasProtectionArray ? record.radius + 18 : Math.min(180, 70 + record.floatingIsland.m_128451_("Scale") * 30);
            destination = new Vec3(record.center.m_123341_() + .5 + Math.cos(angle) * radius, cruise, record.center.m_123343_() + .5 + Math.sin(angle) * radius);
            // Coming within 2 blocks (squared 4) advances to the next circle point.
            if (npc.m_20238_(destination) < 4.0) state.m_128405_("Waypoint", state.m_128451_("Waypoint") + 1);
        }
        return destination;
    }

    private static boolean groundPatrol(WanderingCultivatorEntity npc, CompoundTag island) {
        npc.groundFloatingSectFlight(); npc.setFloatingSectActivity(false);
        if (npc.isTradingFreeze()) { npc.m_21573_().m_26573_(); return true; }
        if (npc.f_19797_ % 80 == 0) {
            // Every 80 ticks the guard picks a corner 3 blocks from the dock, offset by entity id:
            // direction 0 is (+3,+3), 1 is (+3,−3), 2 is (−3,+3), 3 is (−3,−3).
            int direction = Math.floorMod(npc.f_19797_ / 80 + npc.m_19879_(), 4);
            Vec3 center = dock(island);
            BlockPos target = BlockPos.m_274446_(center).m_7918_(direction < 2 ? 3 : -3, 0, direction % 2 == 0 ? 3 : -3);
            Path path = npc.m_21573_().m_7864_(target, 1);
            // Only a path that reaches its target is followed; otherwise the guard keeps its
            // current movement.
            if (path != null && path.m_77403_()) npc.m_21573_().m_26536_(path, .65);
        }
        return true;
    }

    private static void approachLaunch(WanderingCultivatorEntity npc, CompoundTag state, double cruise) {
        npc.groundFloatingSectFlight(); if (!state.m_128441_("LaunchSince")) state.m_128356_("LaunchSince", npc.m_9236_().m_46467_());
        // Failing to launch within 200 ticks aborts the trip and blocks both trips and guard
        // relaunches for 600 ticks.
        if (npc.m_9236_().m_46467_() - state.m_128454_("LaunchSince") > 200) {
            npc.m_21573_().m_26573_(); npc.setFloatingSectActivity(false); state.m_128356_("NextTrip", npc.m_9236_().m_46467_() + 600); state.m_128356_("LaunchRetry", npc.m_9236_().m_46467_() + 600); phase(state, 0); return;
        }
        Vec3 start = Vec3.m_82539_(BlockPos.m_122022_(state.m_128454_("Launch")));
        // Standing on ground within 1.5 blocks of the launch block (squared 2.25) starts the
        // climb.
        if (npc.m_20238_(start) < 2.25 && npc.m_20096_()) { phase(state, 3); return; }
        if (npc.f_19797_ % 20 == 0) {
            Path path = npc.m_21573_().m_7864_(BlockPos.m_274446_(start), 1);
            // With no walkable path to the launch, the NPC climbs from where it stands if a flight
            // route straight up to cruise height can be planned.
            if (path != null && path.m_77403_()) npc.m_21573_().m_26536_(path, .8);
            else { Vec3 above = new Vec3(npc.m_20185_(), cruise, npc.m_20189_()); if (NpcFlightRoutePlanner.plan(npc, above) != null) { state.m_128347_("AscentX", npc.m_20185_()); state.m_128347_("AscentZ", npc.m_20189_()); phase(state, 3); } }
        }
    }

    static void beginFlight(WanderingCultivatorEntity npc, CompoundTag state, List<CompoundTag> islands, int current, int target, boolean patrol, boolean fallen) {
        // Per-leg keys from the previous flight are cleared so an old escape point, ascent column
        // or timer cannot leak into the new trip.
        for (String key : new String[]{"EscapeX", "AscentX", "AscentZ", "LaunchSince", "BlockedSince"}) state.m_128473_(key);
        // A fallen NPC launches from the island's port position, others from their current
        // island's dock block.
        state.m_128405_("Target", target); state.m_128379_("Patrol", patrol); state.m_128356_("Launch", (fallen ? SkyIslandKind.port(islands.get(current)) : BlockPos.m_274446_(dock(islands.get(current)))).m_121878_());
        // Waypoint is seeded from the UUID hash mod 32, which spreads patrollers around the
        // circle; fallen NPCs skip the launch walk and start in escape phase 2.
        state.m_128405_("Waypoint", Math.floorMod(npc.m_20148_().hashCode(), 32)); phase(state, fallen ? 2 : 1);
    }

    /**
     * DANGONG islands use a fixed local point (50, 49, 45) mapped into the world; other kinds use
     * their own dock.
     */
    static Vec3 dock(CompoundTag island) { return Vec3.m_82539_(SkyIslandKind.kind(island) == SkyIslandKind.DANGONG ? SkyIslandKind.world(island, new BlockPos(50, 49, 45)) : SkyIslandKind.dock(island)); }
    /**
     * Cruise height is 7 above the largest bounds value over all islands, or 260 when there are
     * none.
     */
    public static double cruise(SectRecord record) { return SkySectPlan.islands(record.floatingIsland).stream().map(SkyIslandKind::bounds).mapToInt(b -> b.m_162400_() + 7).max().orElse(260); }
    public static Vec3 recoveryDock(WanderingCultivatorEntity npc, SectRecord record) { List<CompoundTag> islands = SkySectPlan.islands(record.floatingIsland); return dock(islands.get(nearest(islands, npc.m_20182_()))); }
    public static Vec3 recoveryCorridor(WanderingCultivatorEntity npc, SectRecord record, double y) { List<CompoundTag> islands = SkySectPlan.islands(record.floatingIsland); BlockPos p = SkyIslandKind.port(islands.get(nearest(islands, npc.m_20182_()))); return new Vec3(p.m_123341_() + .5, y, p.m_123343_() + .5); }
    private static double horizontal(Vec3 a, Vec3 b) { return Math.hypot(a.f_82479_ - b.f_82479_, a.f_82481_ - b.f_82481_); }
    /**
     * Uses horizontal distance only and returns 0 when the list is empty.
     */
    static int nearest(List<CompoundTag> islands, Vec3 pos) { int best = 0; double distance = Double.MAX_VALUE; for (int i = 0; i < islands.size(); i++) { double d = horizontal(pos, dock(islands.get(i))); if (d < distance) { distance = d; best = i; } } return best; }
    /**
     * Only islands whose dock chunk is resident count; if none do, island 0 is returned.
     */
    private static int nearestResident(ServerLevel level, List<CompoundTag> islands, Vec3 pos) { int best = 0; double distance = Double.MAX_VALUE; for (int i = 0; i < islands.size(); i++) if (ChunkResidency.isResident(level, SkyIslandKind.dock(islands.get(i)))) { double d = dock(islands.get(i)).m_82557_(pos); if (d < distance) { distance = d; best = i; } } return best; }
    /**
     * Counts living sect members that are guard disciples on a patrol flight in any non-zero
     * phase.
     */
    private static int airborneGuards(ServerLevel level, SectRecord record) { return (int) SectSavedData.get(level).livingFloatingMembers(record.id).stream().map(level::m_8791_).filter(WanderingCultivatorEntity.class::isInstance).map(WanderingCultivatorEntity.class::cast).filter(n -> n.getSectRole() == SectRole.GUARD_DISCIPLE && n.getPersistentData().m_128469_(KEY).m_128471_("Patrol") && n.getPersistentData().m_128469_(KEY).m_128451_("Phase") > 0).count(); }
    /**
     * Inside the protection array (radius + 2), an outside-only lookup returns null. Otherwise it
     * returns the nearest qualifying player within 10 blocks (squared 100) who is not an enemy of
     * the sect.
     */
    private static ServerPlayer visitor(WanderingCultivatorEntity npc, SectRecord record, boolean requireOutside) { if (requireOutside && record.hasProtectionArray && npc.m_20182_().m_82557_(Vec3.m_82512_(record.center)) < (record.radius + 2.0) * (record.radius + 2.0)) return null; return ((ServerLevel) npc.m_9236_()).m_6907_().stream().filter(p -> !p.m_5833_() && npc.m_20280_(p) < 100.0 && npc.m_142582_(p) && !SectSavedData.get((ServerLevel) npc.m_9236_()).isEnemyOfSect(record.id, p)).min(Comparator.comparingDouble(npc::m_20280_)).orElse(null); }
    /**
     * Yaw is atan2 of the offset to the player minus 90 degrees, and the body rotation is set to
     * match the head.
     */
    private static void face(WanderingCultivatorEntity npc, ServerPlayer player) { npc.m_21563_().m_24960_(player, 30, 30); npc.m_146922_((float) Math.toDegrees(Math.atan2(player.m_20189_() - npc.m_20189_(), player.m_20185_() - npc.m_20185_())) - 90); npc.f_20883_ = npc.m_146908_(); }
    /**
     * Each phase change also resets RouteValid and Hovering so the new phase plans its route from
     * scratch.
     */
    private static void phase(CompoundTag state, int phase) { state.m_128405_("Phase", phase); state.m_128379_("RouteValid", false); state.m_128379_("Hovering", false); }
}
