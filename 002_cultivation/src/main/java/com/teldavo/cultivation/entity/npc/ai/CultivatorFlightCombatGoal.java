/*
 * Steers a flying cultivator through short segments around its target and tracks whether that
 * movement is making progress. A segment picks a maneuver, a duration and a point on a ring around
 * the target, with altitude from ranged or melee rules. NpcFlightRoutePlanner supplies the first
 * waypoint toward it, and movementToward turns the offset into capped velocity. A failed plan or
 * blocked step holds the NPC still for a retry window. routeStallTicks counts ticks without
 * progress and is read through hasRouteFailureForTicks. Melee strikes run on their own 20-tick
 * cooldown each tick, separate from routing.
 */
package com.teldavo.cultivation.entity.npc.ai;

import com.teldavo.cultivation.entity.npc.NpcCombatTactics;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.EnumSet;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Airborne combat movement: picks short randomized segments around the target and
 * follows planner-checked waypoints, striking in melee when close enough.
 */
public final class CultivatorFlightCombatGoal extends Goal {
    public static final double RANGED_MIN_DISTANCE = 8.0;
    public static final double RANGED_MAX_DISTANCE = 16.0;
    public static final double MELEE_DISTANCE = 1.0;
    /**
     * 9–25 ticks inclusive is the 0.45–1.25 seconds named on Maneuver, at 20 ticks per second.
     */
    public static final int MIN_SEGMENT_TICKS = 9;
    public static final int MAX_SEGMENT_TICKS = 25;

    /**
     * Ranged altitude band, measured above the ground at the target's column.
     */
    private static final double MIN_HEIGHT = 3.0;
    private static final double MAX_HEIGHT = 15.0;
    /**
     * Per-tick velocity caps applied in movementToward.
     */
    private static final double MAX_HORIZONTAL_SPEED = 0.52;
    private static final double MAX_VERTICAL_SPEED = 0.31;
    /**
     * Squared distance, so the waypoint counts as reached within 0.8 blocks.
     */
    private static final double ROUTE_WAYPOINT_REACHED_SQR = 0.64;
    /**
     * Squared distance: moving under 0.05 blocks after a commanded move counts as a stall.
     */
    private static final double ROUTE_PROGRESS_EPSILON_SQR = 0.0025;
    /**
     * Ticks to hold still before re-planning after a failed plan or blocked step.
     */
    private static final int ROUTE_RETRY_TICKS = 6;
    private static final int AIRBORNE_MELEE_ATTACK_INTERVAL_TICKS = 20;

    /** Tactical maneuver chosen for the current 0.45–1.25 second interception segment. */
    public enum Maneuver {
        DIAGONAL_CUT,
        CLIMB,
        DIVE,
        STRAFE
    }

    private final WanderingCultivatorEntity npc;
    private Vec3 segmentDestination = Vec3.ZERO;
    private Vec3 routeWaypoint = Vec3.ZERO;
    /**
     * Position at the start of the previous tick, used by observePreviousMovement to measure
     * progress.
     */
    private Vec3 previousRoutePosition = Vec3.ZERO;
    private Maneuver maneuver = Maneuver.STRAFE;
    private int segmentTicks;
    /**
     * Incremented per segment. Its parity, combined with the entity id, sets the orbit sign and
     * also seeds the fallback direction.
     */
    private int segmentSerial;
    private int routeRetryTicks;
    private int routeStallTicks;
    private boolean routeAvailable;
    /**
     * True only when the previous tick set nonzero velocity, so stalls are judged only after a
     * real move order.
     */
    private boolean movementCommanded;
    private int airborneMeleeAttackCooldownTicks;

    public CultivatorFlightCombatGoal(WanderingCultivatorEntity npc) {
        this.npc = npc;
        // Only MOVE is claimed, but tick still drives the look control directly.
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (npc.isTradingFreeze() || npc.isEmergencyCombatStateActive() || npc.isNpcCombatChanneling()) return false;
        if (!npc.canUseCombatFlight() || npc.isUsingItem() || !npc.isNoGravity()) return false;
        LivingEntity target = npc.getTarget();
        // A true return means the target was unusable, so the goal does not start.
        if (npc.clearCombatTargetIfUnusable(target)) return false;
        return target != null && target.isAlive() && npc.canPursueCombatTarget(target);
    }

    @Override
    public boolean canContinueToUse() {
        // All start conditions are re-checked each tick. Losing gravity-free flight, the target or
        // pursuit permission ends the goal.
        return canUse();
    }

    @Override
    public void start() {
        npc.getNavigation().stop();
        segmentTicks = 0;
        segmentSerial = 0;
        routeRetryTicks = 0;
        routeStallTicks = 0;
        routeAvailable = false;
        movementCommanded = false;
        airborneMeleeAttackCooldownTicks = 0;
        // Seeds the progress baseline so the first tick does not compare against a stale position.
        previousRoutePosition = npc.position();
    }

    @Override
    public void stop() {
        segmentTicks = 0;
        segmentDestination = Vec3.ZERO;
        routeWaypoint = Vec3.ZERO;
        routeRetryTicks = 0;
        routeStallTicks = 0;
        routeAvailable = false;
        movementCommanded = false;
        airborneMeleeAttackCooldownTicks = 0;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        // Ground navigation is halted so it cannot override the velocity set here.
        npc.getNavigation().stop();
        // Must run before this tick sets movementCommanded, because it judges the previous tick's
        // move.
        observePreviousMovement();
        LivingEntity target = npc.getTarget();
        if (target == null || npc.isNpcCombatChanneling()) {
            npc.setDeltaMovement(Vec3.ZERO);
            return;
        }
        // Melee runs before routing, so the NPC can still strike while held still for a missing
        // route.
        tickAirborneMelee(target);

        segmentTicks--;
        // segmentTicks starts at 0, so the first tick always picks a segment. Getting within 1
        // block of the destination also re-rolls it.
        if (segmentTicks <= 0 || npc.position().distanceToSqr(segmentDestination) < 1.0) {
            selectNextSegment(target);
            routeAvailable = false;
            routeRetryTicks = 0;
        }

        // Reaching the waypoint clears the route with no retry wait, so a new plan starts from
        // here this same tick.
        if (routeAvailable && npc.position().distanceToSqr(routeWaypoint) <= ROUTE_WAYPOINT_REACHED_SQR) {
            routeAvailable = false;
            routeRetryTicks = 0;
        }
        if (!routeAvailable) {
            // Inside the retry window the NPC holds still, and each tick adds to the stall count.
            if (routeRetryTicks > 0) {
                routeRetryTicks--;
                stopForMissingRoute();
                npc.getLookControl().setLookAt(target, 34.0F, 34.0F);
                return;
            }
            refreshRoute();
        }
        if (!routeAvailable) {
            stopForMissingRoute();
            npc.getLookControl().setLookAt(target, 34.0F, 34.0F);
            return;
        }
        Vec3 delta = routeWaypoint.subtract(npc.position());
        // Already on the waypoint: movementCommanded stays false, so no stall is judged next tick.
        if (delta.lengthSqr() < 1.0E-6) {
            npc.setDeltaMovement(Vec3.ZERO);
        } else {
            Vec3 movement = movementToward(delta);
            if (!NpcFlightRoutePlanner.isImmediateStepClear(npc, movement)) {
                routeAvailable = false;
                // A blocked step is handled like a failed plan, with a wait of ROUTE_RETRY_TICKS
                // before planning again.
                routeRetryTicks = ROUTE_RETRY_TICKS;
                stopForMissingRoute();
                npc.getLookControl().setLookAt(target, 34.0F, 34.0F);
                return;
            }
            npc.setDeltaMovement(movement);
            movementCommanded = true;
        }
        npc.getLookControl().setLookAt(target, 34.0F, 34.0F);
    }

    /** True when the route has stalled or been unavailable for at least the given number of ticks. */
    public boolean hasRouteFailureForTicks(int minimumTicks) {
        // The floor of 1 keeps a zero or negative threshold from reporting failure while the stall
        // count is 0.
        return routeStallTicks >= Math.max(1, minimumTicks);
    }

    private void observePreviousMovement() {
        Vec3 current = npc.position();
        if (movementCommanded) {
            // Example: moving 0.04 blocks gives 0.0016 < 0.0025, counted as a stall.
            if (current.distanceToSqr(previousRoutePosition) < ROUTE_PROGRESS_EPSILON_SQR) {
                routeStallTicks++;
            } else {
                routeStallTicks = 0;
            }
        }
        movementCommanded = false;
        previousRoutePosition = current;
    }

    private void refreshRoute() {
        NpcFlightRoutePlanner.Route route = NpcFlightRoutePlanner.plan(npc, segmentDestination);
        if (route == null) {
            routeAvailable = false;
            routeRetryTicks = ROUTE_RETRY_TICKS;
            return;
        }
        routeWaypoint = route.firstWaypoint();
        routeAvailable = true;
        routeRetryTicks = 0;
        routeStallTicks = 0;
        // A detour raises segmentTicks to at least 25, so the segment is not re-rolled mid-detour.
        if (!route.direct()) {
            // Detoured routes get extra time before the segment is re-rolled.
            segmentTicks = Math.max(segmentTicks, MAX_SEGMENT_TICKS);
        }
    }

    private void stopForMissingRoute() {
        npc.setDeltaMovement(Vec3.ZERO);
        movementCommanded = false;
        // Every held-still tick counts as a stall, so hasRouteFailureForTicks covers missing and
        // blocked routes alike.
        routeStallTicks++;
    }

    private static Vec3 movementToward(Vec3 delta) {
        double horizontalLength = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
        // Speed ramps with distance and reaches the 0.52 cap at 5 blocks. At 2 blocks it is 0.12 +
        // 0.16 = 0.28. Vertical is 18% of dy, so dy = 1 gives 0.18, capped at ±0.31.
        double horizontalSpeed = Math.min(MAX_HORIZONTAL_SPEED, 0.12 + horizontalLength * 0.08);
        // A purely vertical offset gets zero horizontal velocity instead of dividing by zero.
        double scale = horizontalLength < 1.0E-6 ? 0.0 : horizontalSpeed / horizontalLength;
        return new Vec3(
                delta.x * scale,
                clamp(delta.y * 0.18, -MAX_VERTICAL_SPEED, MAX_VERTICAL_SPEED),
                delta.z * scale
        );
    }

    private void selectNextSegment(LivingEntity target) {
        segmentSerial++;
        Maneuver[] values = Maneuver.values();
        Maneuver next = values[npc.getRandom().nextInt(values.length)];
        // A repeat of the previous maneuver moves the pick 1–3 places along the four values, so
        // each other maneuver is equally likely.
        if (next == maneuver && values.length > 1) {
            next = values[(next.ordinal() + 1 + npc.getRandom().nextInt(values.length - 1)) % values.length];
        }
        maneuver = next;
        // 9 + nextInt(17) gives 9–25 ticks.
        segmentTicks = MIN_SEGMENT_TICKS + npc.getRandom().nextInt(MAX_SEGMENT_TICKS - MIN_SEGMENT_TICKS + 1);

        Vec3 fromTarget = npc.position().subtract(target.position());
        Vec3 radial = new Vec3(fromTarget.x, 0.0, fromTarget.z);
        if (radial.lengthSqr() < 1.0E-5) {
            // With the NPC straight above or below the target, the angle comes from the entity id
            // and segment count instead.
            double seed = (npc.getId() * 0.754877666 + segmentSerial * 0.381966011) * Math.PI * 2.0;
            radial = new Vec3(Math.cos(seed), 0.0, Math.sin(seed));
        } else {
            radial = radial.normalize();
        }
        boolean ranged = NpcCombatTactics.prefersRangedCombat(npc);
        double distance = ranged
                ? RANGED_MIN_DISTANCE + npc.getRandom().nextDouble() * (RANGED_MAX_DISTANCE - RANGED_MIN_DISTANCE)
                : MELEE_DISTANCE + npc.getRandom().nextDouble() * 0.25;
        // The orbit direction alternates between consecutive segments.
        double angularCut = switch (maneuver) {
            case DIAGONAL_CUT -> 0.55 + npc.getRandom().nextDouble() * 0.35;
            case STRAFE -> 0.85 + npc.getRandom().nextDouble() * 0.45;
            case CLIMB, DIVE -> 0.2 + npc.getRandom().nextDouble() * 0.3;
        };
        // Parity of id + serial sets the sign. For id 4, serial 1 gives 5, odd, so the cut is
        // negated.
        if (((npc.getId() + segmentSerial) & 1) != 0) angularCut = -angularCut;
        // CLIMB and DIVE shift the altitude 3–6 blocks. The other two jitter it by up to ±2 or
        // ±1.25.
        double heightDelta = switch (maneuver) {
            case DIAGONAL_CUT -> (npc.getRandom().nextDouble() - 0.5) * 4.0;
            case STRAFE -> (npc.getRandom().nextDouble() - 0.5) * 2.5;
            case CLIMB -> 3.0 + npc.getRandom().nextDouble() * 3.0;
            case DIVE -> -3.0 - npc.getRandom().nextDouble() * 3.0;
        };
        // angularCut is in radians, so a strafe swings up to 1.3 around the target.
        Vec3 orbitDirection = radial.yRot((float) angularCut).normalize();
        Vec3 desired = target.position().add(orbitDirection.scale(distance));
        segmentDestination = new Vec3(
                desired.x,
                ranged
                        ? rangedCombatY(target, heightDelta)
                        : meleeCombatY(target, heightDelta),
                desired.z
        );
    }

    private double rangedCombatY(LivingEntity target, double heightDelta) {
        int ground = npc.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, target.getBlockX(), target.getBlockZ());
        // The base is at least 1.5 above the target's eyes and 3 above ground. Example: ground 64,
        // eyes 65.6 gives base 67.1. A +4 climb gives 71.1, inside 67–79.
        double targetBase = Math.max(target.getEyeY() + 1.5, ground + MIN_HEIGHT);
        return clamp(targetBase + heightDelta,
                Math.max(npc.level().getMinBuildHeight() + 1.0, ground + MIN_HEIGHT),
                Math.min(npc.level().getMaxBuildHeight() - 2.0, ground + MAX_HEIGHT));
    }

    private double meleeCombatY(LivingEntity target, double heightDelta) {
        // Centers the NPC's body on the target's. heightDelta is scaled by 0.04, so melee altitude
        // moves at most 0.24.
        double alignedBase = target.getY() + (target.getBbHeight() - npc.getBbHeight()) * 0.5;
        // The upper bound subtracts the NPC's height so its box stays under the build limit.
        return clamp(alignedBase + heightDelta * 0.04,
                npc.level().getMinBuildHeight() + 0.1,
                npc.level().getMaxBuildHeight() - npc.getBbHeight() - 0.1);
    }

    private void tickAirborneMelee(LivingEntity target) {
        // The cooldown counts down every tick, whether or not the target is in reach.
        if (airborneMeleeAttackCooldownTicks > 0) airborneMeleeAttackCooldownTicks--;
        double reach = npc.getBbWidth() * 2.0;
        // Reach squared plus target width, not squared, compared with squared distance. A 0.6-wide
        // NPC and target allow 1.44 + 0.6 = 2.04, about 1.43 blocks.
        double attackReachSqr = reach * reach + target.getBbWidth();
        if (airborneMeleeAttackCooldownTicks > 0
                || npc.distanceToSqr(target) > attackReachSqr
                || !npc.canAttackCombatTarget(target)) return;
        airborneMeleeAttackCooldownTicks = AIRBORNE_MELEE_ATTACK_INTERVAL_TICKS;
        npc.swing(InteractionHand.MAIN_HAND);
        npc.doHurtTarget(target);
    }

    public Maneuver currentManeuverForGameTest() {
        return maneuver;
    }

    public Vec3 destinationForGameTest() {
        return segmentDestination;
    }

    public Vec3 routeWaypointForGameTest() {
        return routeWaypoint;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
