/*
 * Steers a siege NPC toward a target point on each call, keeping per-NPC movement state in a weak
 * map that is dropped on invalidate or once the entity is no longer referenced. move runs an
 * ordered cascade: arrival check, escape-light casting for distant or stuck walkers, short planned
 * flight legs for flyers, ordinary pathfinding with periodic probe goals, then climbing onto an
 * adjacent block, small supported nudges, and finally a jump to a nearby ledge. Recently used
 * ledges sit in a bounded queue so paths and jumps do not loop back to them. obstacleAim, climbing
 * and destination expose the current climb target and destination to the rest of the package.
 */
package com.teldavo.cultivation.cultivation.siege;

import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.npc.ai.NpcFlightRoutePlanner;
import com.teldavo.cultivation.event.DunGuangHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class DemonSiegeNavigation {
    /**
     * One Motion per NPC, created lazily by move; weak keys let a removed NPC's state be collected
     * even without invalidate.
     */
    private static final Map<WanderingCultivatorEntity, Motion> MOTION = new WeakHashMap<>();

    private DemonSiegeNavigation() {}

    /**
     * Returns true while the NPC is moving, busy or has arrived, and false when it cannot act this
     * call: a blocked state, no flight route, an unclear step, no stair clearance, airborne with
     * no option, or no landing found. speed reaches only the pathfinder and the move control,
     * while flight and jump steering use fixed step sizes.
     */
    public static boolean move(WanderingCultivatorEntity npc, Vec3 to, double speed) {
        // Only server levels are handled, so on any other level nothing moves.
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        // Any of these NPC states blocks movement entirely.
        if (npc.m_21525_() || npc.isCombatActionSuppressedByControl() || npc.isTradingFreeze() || npc.isNpcBreakingThrough()) return false;
        long now = level.m_46467_();
        Motion motion = MOTION.computeIfAbsent(npc, key -> new Motion());
        // A new destination resets all movement state.
        if (motion.destination == null || motion.destination.m_82557_(to) > 4.0) {
            // The test above uses squared distance, so a target that shifts by up to 2 blocks
            // keeps the current plan, ledges and jump.
            motion.sample = npc.m_20182_();
            motion.lastProgress = now;
            motion.nextPlan = 0L;
            motion.airWaypoint = null;
            motion.stair = null;
            motion.nudge = null;
            motion.jump = null;
            motion.visitedLedges.clear();
            motion.destination = to;
            motion.groundProbe = 0;
        }
        // Moving more than 0.5 blocks (squared 0.25) from the last sample counts as progress, and
        // the 40-tick stuck checks below compare against that time.
        if (npc.m_20182_().m_82557_(motion.sample) > 0.25) {
            motion.sample = npc.m_20182_();
            motion.lastProgress = now;
        }
        Vec3 delta = to.m_82546_(npc.m_20182_());
        // Arrival means within 1 block, but never while a jump is pending or while a walker is
        // airborne, so a landing is finished first.
        if (delta.m_82556_() < 1.0 && motion.jump == null && (npc.canFly() || npc.m_20096_())) {
            npc.m_21573_().m_26573_();
            return true;
        }
        // While the escape light is active it carries the NPC, so nothing else is driven.
        if (DunGuangHandler.isActive(npc)) {
            return true;
        }
        // Ground walkers far away, below the target or stuck try an escape-light route.
        if (!npc.canFly() && now >= motion.nextTravel
                && delta.m_82556_() > 36.0
                && (delta.f_82480_ > 3.0 || now - motion.lastProgress >= 40L)) {
            // Throttled to one attempt per 60 ticks whether or not the cast succeeds; for example,
            // 8 blocks away (squared 64 > 36) and 4 blocks below qualifies at once.
            motion.nextTravel = now + 60L;
            // On success the ground helpers are cleared and navigation stopped so they do not
            // fight the cast route.
            if (DunGuangHandler.castSiegeRoute(npc, to)) {
                motion.stair = null;
                motion.nudge = null;
                motion.jump = null;
                npc.m_21573_().m_26573_();
                return true;
            }
        }
        // Flyers take this branch when the height gap exceeds 2 or they are off the ground, and
        // only if the NPC grants siege flight; otherwise they fall through to ground movement.
        if (npc.canFly() && (Math.abs(delta.f_82480_) > 2.0 || !npc.m_20096_()) && npc.requestSiegeRouteFlight()) {
            npc.m_21573_().m_26573_();
            // Replans every 10 ticks, when there is no waypoint, or once within about 0.55 blocks
            // of the current one.
            if (now >= motion.nextPlan || motion.airWaypoint == null || npc.m_20182_().m_82557_(motion.airWaypoint) < 0.3) {
                motion.nextPlan = now + 10L;
                NpcFlightRoutePlanner.Route route = null;
                // Plan ever shorter legs toward the target, falling back to a straight climb.
                for (double length = 10.0; length >= 0.625 && route == null; length /= 2.0) {
                    // Legs of 10, 5, 2.5, 1.25 and 0.625 blocks are tried; once the target is
                    // nearer than the leg length, the target itself is used.
                    Vec3 leg = delta.m_82553_() > length ? npc.m_20182_().m_82549_(delta.m_82541_().m_82490_(length)) : to;
                    route = NpcFlightRoutePlanner.plan(npc, leg);
                    // When the target is more than 3 blocks up, a vertical climb capped by both
                    // the leg length and the remaining height serves as a fallback.
                    if (route == null && delta.f_82480_ > 3.0) {
                        route = NpcFlightRoutePlanner.plan(npc, npc.m_20182_().m_82520_(0.0, Math.min(length, delta.f_82480_), 0.0));
                    }
                }
                motion.airWaypoint = route == null ? null : route.firstWaypoint();
            }
            if (motion.airWaypoint == null) {
                // Without a route the NPC hovers in place and the call fails.
                npc.m_20256_(Vec3.f_82478_);
                return false;
            }
            Vec3 step = motion.airWaypoint.m_82546_(npc.m_20182_());
            // Clamps speed to 0.24 blocks per call; a shorter remaining step lands exactly on the
            // waypoint.
            step = step.m_82553_() > 0.24 ? step.m_82541_().m_82490_(0.24) : step;
            // The step is rejected if the planner finds it blocked or a protection dome barrier
            // lies between the body's mid-height now and after the step; dropping the waypoint
            // forces a replan next call.
            if (!NpcFlightRoutePlanner.isImmediateStepClear(npc, step)
                    || SectProtectionDomeHandler.findLivingMovementBarrier(
                            level,
                            npc,
                            npc.m_20182_().m_82520_(0.0, npc.m_20206_() * 0.5, 0.0),
                            npc.m_20182_().m_82549_(step).m_82520_(0.0, npc.m_20206_() * 0.5, 0.0),
                            npc.m_20205_() * 0.5) != null) {
                motion.airWaypoint = null;
                npc.m_20256_(Vec3.f_82478_);
                return false;
            }
            npc.m_20256_(step);
            npc.f_19812_ = true;
            npc.f_19789_ = 0.0F;
            return true;
        }
        // When this check refuses ground movement, the call ends here reporting true.
        if (!npc.enforceSectJourneyGroundMovement()) {
            return true;
        }
        // Ground movement never keeps a flight waypoint.
        motion.airWaypoint = null;
        // Keep steering an ongoing jump toward its landing until it lands or times out.
        if (motion.jump != null) {
            // A jump is steered for at most 40 ticks, and during the first 4 regardless of ground
            // contact, so the take-off frame is not mistaken for a landing.
            if (now - motion.jumpStarted <= 40L && (now - motion.jumpStarted <= 4L || !npc.m_20096_())) {
                npc.m_21573_().m_26573_();
                Vec3 toward = motion.jump.m_82546_(npc.m_20182_()).m_82542_(1.0, 0.0, 1.0);
                // Horizontal speed is clamped to 0.18, and vertical velocity is left unchanged.
                Vec3 horizontal = toward.m_82553_() > 0.18 ? toward.m_82541_().m_82490_(0.18) : toward;
                npc.m_20334_(horizontal.f_82479_, npc.m_20184_().f_82480_, horizontal.f_82481_);
                return true;
            }
            // The landing block joins the visited ledges (capped at 16, oldest dropped) and
            // planning resumes at once.
            motion.visitedLedges.addLast(BlockPos.m_274446_(motion.jump));
            while (motion.visitedLedges.size() > 16) motion.visitedLedges.removeFirst();
            motion.jump = null;
            motion.nextPlan = 0L;
        }
        Path current = npc.m_21573_().m_26570_();
        // An unfinished path is dropped if it no longer makes progress toward the target or ends
        // on a recently visited ledge.
        if (current != null && !current.m_77392_() && (!progresses(npc, current, to) || revisitsLedge(motion, current))) {
            npc.m_21573_().m_26573_();
        }
        if (now >= motion.nextPlan) {
            motion.nextPlan = now + 10L;
            double horizontal = delta.m_165924_();
            Vec3 direction = delta.m_82542_(1.0, 0.0, 1.0).m_82541_();
            // Probing happens only when navigation is idle or progress has stalled for 40 ticks,
            // so a working path is left alone.
            if (npc.m_21573_().m_26571_() || now - motion.lastProgress >= 40L) {
                // Cycle through probe distances and heights (surface vs. target/current level).
                int probe = motion.groundProbe++ % 8;
                // probe/2 selects 18, 9, 4 or 2 blocks (integer division, 18/8 = 2), capped by the
                // horizontal distance; even probes aim at the surface, odd ones at the target
                // height when within 18 blocks, else the NPC's own height. Example: probe 5 gives
                // 4 blocks at target or current height.
                double length = Math.min(18 / (1 << (probe / 2)), horizontal);
                Vec3 point = npc.m_20182_().m_82549_(direction.m_82490_(length));
                BlockPos pos = BlockPos.m_274446_(point);
                // Points in non-resident chunks are skipped.
                LevelChunk chunk = ChunkResidency.residentChunk(level, pos);
                if (chunk != null) {
                    double y = probe % 2 == 0
                            ? chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.m_123341_() & 15, pos.m_123343_() & 15) + 1
                            : horizontal <= 18.0 ? to.f_82480_ : npc.m_20186_();
                    BlockPos goal = BlockPos.m_274561_(point.f_82479_, y, point.f_82481_);
                    // The goal must lie inside the world border and hold no fluid; a new path is
                    // kept only if it progresses and avoids visited ledges, otherwise navigation
                    // stays stopped.
                    if (level.m_6857_().m_61937_(goal) && level.m_6425_(goal).m_76178_()) {
                        npc.m_21573_().m_26573_();
                        Path path = npc.m_21573_().m_7864_(goal, 0);
                        if (progresses(npc, path, to) && !revisitsLedge(motion, path)) {
                            npc.m_21573_().m_26536_(path, speed);
                        }
                    }
                }
            }
        }
        // An active path with recent progress is trusted, and clearing the stair stops obstacleAim
        // from redirecting.
        if (!npc.m_21573_().m_26571_() && now - motion.lastProgress < 40L) {
            motion.stair = null;
            return true;
        }
        // Climb onto an adjacent solid block when the target is above.
        if (delta.f_82480_ > 2.0 && (npc.m_20096_() || npc.m_20069_() || npc.m_20077_() || motion.stair != null)) {
            // A stair target is done once reached (within about 0.63 blocks) or once it lies below
            // the NPC's feet.
            if (motion.stair != null && (npc.m_20182_().m_82557_(motion.stair) < 0.4 || motion.stair.f_82480_ < npc.m_20186_() - 0.1)) {
                motion.stair = null;
            }
            if (motion.stair == null) {
                double best = Double.MAX_VALUE;
                BlockPos feet = npc.m_20183_();
                // Picks the solid neighbour whose top centre is nearest the target, and only if
                // that cuts the squared distance by more than 0.25.
                for (int x = -1; x <= 1; x++) {
                    for (int z = -1; z <= 1; z++) {
                        if (x == 0 && z == 0) continue;
                        BlockPos support = feet.m_7918_(x, 0, z);
                        if (!ChunkResidency.isResident(level, support)) continue;
                        if (level.m_8055_(support).m_60812_(level, support).m_83281_()) continue;
                        Vec3 step = Vec3.m_82539_(support.m_7494_());
                        double score = step.m_82557_(to);
                        if (score + 0.25 >= npc.m_20182_().m_82557_(to) || score >= best) continue;
                        best = score;
                        motion.stair = step;
                    }
                }
            }
            if (motion.stair != null) {
                npc.m_21573_().m_26573_();
                Vec3 shift = motion.stair.m_82546_(npc.m_20182_());
                // The clearance box is the body inflated slightly, raised by the climb height and
                // swept horizontally to the stair; a blocked box or non-resident columns ends the
                // call with false.
                AABB clearance = npc.m_20191_().m_82406_(0.04).m_82386_(0.0, Math.max(0.0, shift.f_82480_), 0.0)
                        .m_82363_(shift.f_82479_, 0.0, shift.f_82481_);
                if (!ChunkResidency.areaColumnsResident(level, motion.stair, npc.m_20205_() + 1.0F)
                        || !level.m_45756_(npc, clearance)) return false;
                npc.m_21566_().m_6849_(motion.stair.f_82479_, motion.stair.f_82480_, motion.stair.f_82481_, speed);
                // Jumps only when the stair is more than 0.25 above and the NPC is standing, in
                // water or in lava.
                if ((npc.m_20096_() || npc.m_20069_() || npc.m_20077_()) && shift.f_82480_ > 0.25) npc.m_21569_().m_24901_();
                return true;
            }
        }
        // The remaining fallbacks need ground contact.
        if (!npc.m_20096_()) return false;
        // Small supported step to a neighbouring block centre, or back onto support from an edge.
        if (motion.nudge == null
                || npc.m_20182_().m_82557_(motion.nudge) < 0.08
                || !supportedStep(level, npc, motion.nudge)) {
            motion.nudge = null;
            double best = Double.MAX_VALUE;
            BlockPos below = BlockPos.m_274561_(npc.m_20185_(), npc.m_20186_() - 0.2, npc.m_20189_());
            // edge is true when nothing solid lies 0.2 below the feet; then a neighbour with
            // support counts as a recentring step even if it is not closer.
            boolean edge = level.m_8055_(below).m_60812_(level, below).m_83281_();
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    Vec3 point = new Vec3(npc.m_20183_().m_123341_() + x + 0.5, npc.m_20186_(), npc.m_20183_().m_123343_() + z + 0.5);
                    if (motion.visitedLedges.contains(BlockPos.m_274446_(point))) continue;
                    double distance = npc.m_20182_().m_82557_(point);
                    // Candidates are the 3x3 block centres at feet height, about 0.28 to 2 blocks
                    // away, not visited, and supported the whole way.
                    if (distance < 0.08 || distance > 4.0 || !supportedStep(level, npc, point)) continue;
                    BlockPos support = BlockPos.m_274561_(point.f_82479_, point.f_82480_ - 0.2, point.f_82481_);
                    boolean recenter = edge && !level.m_8055_(support).m_60812_(level, support).m_83281_();
                    // Otherwise a step must bring the NPC at least 0.1 blocks closer.
                    if (!recenter && point.m_82554_(to) + 0.1 >= npc.m_20182_().m_82554_(to)) continue;
                    double score = point.m_82557_(to);
                    if (score >= best) continue;
                    best = score;
                    motion.nudge = point;
                }
            }
        }
        if (motion.nudge != null) {
            npc.m_21573_().m_26573_();
            npc.m_21566_().m_6849_(motion.nudge.f_82479_, motion.nudge.f_82480_, motion.nudge.f_82481_, speed);
            return true;
        }
        // Last resort: jump to a nearby standable ledge not visited recently.
        Vec3 landing = null;
        double best = Double.MAX_VALUE;
        // Scans a 5x5x4 box for block bottom centres 0.8 to 2 blocks away horizontally, with solid
        // support, no fluid, and room for the body at the landing, 1.3 up along the arc and
        // straight above; the one nearest the target wins.
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                for (int y = -2; y <= 1; y++) {
                    BlockPos feet = npc.m_20183_().m_7918_(x, y, z);
                    Vec3 point = Vec3.m_82539_(feet);
                    Vec3 shift = point.m_82546_(npc.m_20182_());
                    double distance = shift.m_165924_();
                    if (distance < 0.8 || distance > 2.0 || motion.visitedLedges.contains(feet)) continue;
                    if (!ChunkResidency.areaColumnsResident(level, point, npc.m_20205_() + 2.0F)) continue;
                    BlockPos support = feet.m_7495_();
                    if (level.m_8055_(support).m_60812_(level, support).m_83281_() || !level.m_6425_(feet).m_76178_()) continue;
                    AABB body = npc.m_20191_().m_82406_(0.02);
                    if (!level.m_45756_(npc, body.m_82383_(shift))
                            || !level.m_45756_(npc, body.m_82386_(0.0, 1.3, 0.0).m_82363_(shift.f_82479_, 0.0, shift.f_82481_))
                            || !level.m_45756_(npc, body.m_82363_(0.0, 1.3, 0.0))
                            || SectProtectionDomeHandler.findLivingMovementBarrier(
                                    level, npc, npc.m_20182_(), point, npc.m_20205_() * 0.5) != null) continue;
                    double score = point.m_82557_(to);
                    if (score < best) {
                        best = score;
                        landing = point;
                    }
                }
            }
        }
        if (landing == null) return false;
        // The take-off block is recorded so the NPC does not jump straight back.
        motion.visitedLedges.addLast(npc.m_20183_());
        while (motion.visitedLedges.size() > 16) motion.visitedLedges.removeFirst();
        motion.jump = landing;
        // jumpStarted drives the 40-tick steering window at the top of the ground branch.
        motion.jumpStarted = now;
        npc.m_21573_().m_26573_();
        npc.m_21569_().m_24901_();
        return true;
    }

    /** A step is supported when the body fits there and there is ground beneath the whole way. */
    private static boolean supportedStep(ServerLevel level, WanderingCultivatorEntity npc, Vec3 point) {
        // Sweeps the inflated body along the whole step for collisions and dome barriers first.
        if (!ChunkResidency.areaColumnsResident(level, point, npc.m_20205_() + 2.0F)) return false;
        Vec3 delta = point.m_82546_(npc.m_20182_());
        AABB body = npc.m_20191_().m_82406_(0.02);
        if (!level.m_45756_(npc, body.m_82369_(delta))
                || SectProtectionDomeHandler.findLivingMovementBarrier(
                        level, npc, npc.m_20182_(), point, npc.m_20205_() * 0.5) != null) return false;
        // At each quarter of the way, the body lowered by 0.2 must collide, proving ground
        // underneath; any gap fails the step.
        for (int i = 1; i <= 4; i++) {
            Vec3 offset = delta.m_82490_(i / 4.0);
            if (level.m_45756_(npc, body.m_82386_(offset.f_82479_, -0.2, offset.f_82481_))) return false;
        }
        return true;
    }

    private static boolean revisitsLedge(Motion motion, Path path) {
        // A null path or one without an end node never counts as revisiting.
        return path != null && path.m_77395_() != null && motion.visitedLedges.contains(path.m_77395_().m_77288_());
    }

    /** A path progresses when it ends closer to the target without dropping too far on the way. */
    private static boolean progresses(WanderingCultivatorEntity npc, Path path, Vec3 to) {
        if (path == null || path.m_77395_() == null) return false;
        Vec3 end = Vec3.m_82539_(path.m_77395_().m_77288_());
        // When the target is more than 2 above, a path ending or passing more than 1 below the
        // feet fails; for an NPC at y 64 aiming at y 70, a node at y 62.5 fails. Any drop of over
        // 2 between nodes also fails.
        if (to.f_82480_ > npc.m_20186_() + 2.0 && end.f_82480_ < npc.m_20186_() - 1.0) return false;
        double previousY = npc.m_20186_();
        for (int i = path.m_77399_(); i < path.m_77398_(); i++) {
            double y = path.m_77375_(i).f_77272_;
            if (y < previousY - 2.0) return false;
            if (to.f_82480_ > npc.m_20186_() + 2.0 && y < npc.m_20186_() - 1.0) return false;
            previousY = y;
        }
        // The end must be more than 0.75 blocks nearer the target than the NPC is now.
        return end.m_82554_(to) + 0.75 < npc.m_20182_().m_82554_(to);
    }

    static Vec3 obstacleAim(WanderingCultivatorEntity npc, Vec3 desired) {
        Motion motion = MOTION.get(npc);
        // Returns the stair only while a climb is active and desired is within 2 blocks of the
        // stored destination.
        return motion != null && motion.stair != null && motion.destination.m_82557_(desired) < 4.0
                ? motion.stair
                : desired;
    }

    static boolean climbing(WanderingCultivatorEntity npc, Vec3 desired) {
        Motion motion = MOTION.get(npc);
        // Applies the same test as obstacleAim, reporting only whether the stair would be used.
        return motion != null && motion.stair != null && motion.destination.m_82557_(desired) < 4.0;
    }

    static Vec3 destination(WanderingCultivatorEntity npc) {
        Motion motion = MOTION.get(npc);
        // Null before the first move or after invalidate.
        return motion == null ? null : motion.destination;
    }

    public static void invalidate(WanderingCultivatorEntity npc) {
        // The next move starts from fresh state.
        MOTION.remove(npc);
    }

    /**
     * Mutable per-NPC state; destination is set on the first move, so a non-null stair implies a
     * non-null destination.
     */
    private static final class Motion {
        Vec3 destination;
        Vec3 sample;
        Vec3 airWaypoint;
        Vec3 stair;
        Vec3 nudge;
        Vec3 jump;
        /**
         * Game time of the next allowed replan; 0 forces one on the next call.
         */
        long nextPlan;
        long lastProgress;
        long jumpStarted;
        /**
         * Earliest game time for another escape-light attempt, kept across destination changes.
         */
        long nextTravel;
        /**
         * Incremented on each probe; modulo 8 it picks the probe distance and height.
         */
        int groundProbe;
        /**
         * Capped at 16 entries, with the oldest removed first.
         */
        final ArrayDeque<BlockPos> visitedLedges = new ArrayDeque<>();
    }
}
