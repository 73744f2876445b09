/*
 * Runs airborne combat as a series of timed segments. Each segment picks a maneuver other than the
 * last one, a point around the target at ranged or melee distance, and a height from
 * FlightCombatGeometry. Every tick it takes the first waypoint from NpcFlightRoutePlanner, steers
 * by setting velocity with capped horizontal and vertical speed, and checks the immediate step
 * before moving. Missing or blocked routes zero the velocity and wait a few ticks before
 * replanning. Ticks without progress are counted for hasRouteFailureForTicks, and contact melee
 * runs within the same tick on its own cooldown.
 */
package com.teldavo.cultivation.entity.npc.ai;

import com.teldavo.cultivation.entity.npc.NpcCombatTactics;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.TimeStasisHandler;

import java.util.EnumSet;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/** 使用分离的目的地执行多样的三维对战编排。 */
public final class CultivatorFlightCombatGoal extends Goal {
    /**
     * A ranged segment places the NPC 8 to 16 blocks out; a melee segment places it 1 to 1.25
     * blocks out.
     */
    public static final double RANGED_MIN_DISTANCE = 8.0D;
    public static final double RANGED_MAX_DISTANCE = 16.0D;
    public static final double MELEE_DISTANCE = 1.0D;
    /**
     * Segment length is 9 + nextInt(17), so 9 to 25 ticks inclusive.
     */
    public static final int MIN_SEGMENT_TICKS = 9;
    public static final int MAX_SEGMENT_TICKS = 25;

    private static final double MIN_HEIGHT = 3.0D;
    private static final double MAX_HEIGHT = 15.0D;
    private static final double MAX_HORIZONTAL_SPEED = 0.52D;
    private static final double MAX_VERTICAL_SPEED = 0.31D;
    /**
     * A waypoint counts as reached within 0.8 blocks.
     */
    private static final double ROUTE_WAYPOINT_REACHED_SQR =
            0.64D;
    /**
     * Moving less than 0.05 blocks after a commanded move counts as a stalled tick.
     */
    private static final double ROUTE_PROGRESS_EPSILON_SQR = 0.0025D;
    private static final int ROUTE_RETRY_TICKS = 6;
    private static final int AIRBORNE_MELEE_ATTACK_INTERVAL_TICKS = 20;

    private final WanderingCultivatorEntity npc;
    /**
     * Starts as the zero vector; the first tick replaces it, because start leaves segmentTicks at
     * 0.
     */
    private Vec3 segmentDestination = Vec3.f_82478_;
    private Vec3 routeWaypoint = Vec3.f_82478_;
    private Vec3 previousRoutePosition = Vec3.f_82478_;
    private Maneuver maneuver = Maneuver.STRAFE;
    private int segmentTicks;
    /**
     * Its parity picks the orbit side, and it also seeds the fallback direction.
     */
    private int segmentSerial;
    private int routeRetryTicks;
    private int routeStallTicks;
    private boolean routeAvailable;
    /**
     * Set only on ticks that set velocity toward a waypoint, so stalls are judged only after real
     * movement commands.
     */
    private boolean movementCommanded;
    private int airborneMeleeAttackCooldownTicks;

    public enum Maneuver {
        DIAGONAL_CUT,
        CLIMB,
        DIVE,
        STRAFE
    }

    public CultivatorFlightCombatGoal(WanderingCultivatorEntity npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        // Any of these NPC states hands control to other behavior. Because the continue check
        // reuses this method, losing flight or the target ends the goal too.
        if (npc.isTradingFreeze()
                || npc.isEmergencyCombatStateActive()
                || npc.isNpcCombatChanneling() || !npc.canUseCombatFlight()
                || npc.m_6117_() || !npc.m_20068_()) return false;
        LivingEntity target = npc.m_5448_();
        if (npc.clearCombatTargetIfUnusable(target)) return false;
        return target != null && target.m_6084_()
                && npc.canPursueCombatTarget(target);
    }

    @Override
    public boolean m_8045_() {
        return m_8036_();
    }

    @Override
    public void m_8056_() {
        npc.m_21573_().m_26573_();
        segmentTicks = 0;
        segmentSerial = 0;
        routeRetryTicks = 0;
        routeStallTicks = 0;
        routeAvailable = false;
        movementCommanded = false;
        airborneMeleeAttackCooldownTicks = 0;
        previousRoutePosition = npc.m_20182_();
    }

    /**
     * The maneuver is kept, so the first segment after a restart still avoids repeating it.
     */
    @Override
    public void m_8041_() {
        segmentTicks = 0;
        segmentDestination = Vec3.f_82478_;
        routeWaypoint = Vec3.f_82478_;
        routeRetryTicks = 0;
        routeStallTicks = 0;
        routeAvailable = false;
        movementCommanded = false;
        airborneMeleeAttackCooldownTicks = 0;
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        // Navigation is stopped every tick because movement comes from velocity. The previous
        // tick's move must be judged before anything else sets velocity.
        npc.m_21573_().m_26573_();
        observePreviousMovement();
        LivingEntity target = npc.m_5448_();
        if (target == null || npc.isNpcCombatChanneling()) {
            npc.m_20256_(Vec3.f_82478_);
            return;
        }

        // 目标被时停且在范围内时，原地悬停并注视目标。
        if (TimeStasisHandler.isEntityStopped(target)
                && npc.canAttackCombatTarget(target)
                && npc.m_20280_(target) <= 1024.0D) {
            npc.m_20256_(Vec3.f_82478_);
            npc.m_21563_().m_24960_(target, 34.0F, 34.0F);
            return;
        }

        tickAirborneMelee(target);

        segmentTicks--;
        // The timer counts down every tick, so this fires on the first tick (0 becomes -1) and
        // whenever the NPC comes within 1 block of the destination.
        if (segmentTicks <= 0
                || npc.m_20182_().m_82557_(segmentDestination) < 1.0D) {
            selectNextSegment(target);
            routeAvailable = false;
            routeRetryTicks = 0;
        }

        // A reached waypoint drops the route, so a new plan is made toward the same destination.
        if (routeAvailable && npc.m_20182_().m_82557_(
                routeWaypoint) <= ROUTE_WAYPOINT_REACHED_SQR) {
            routeAvailable = false;
            routeRetryTicks = 0;
        }
        if (!routeAvailable) {
            // During the retry wait the NPC hovers, and each of those ticks counts as a stall.
            if (routeRetryTicks > 0) {
                routeRetryTicks--;
                stopForMissingRoute();
                npc.m_21563_().m_24960_(target, 34.0F, 34.0F);
                return;
            }
            refreshRoute();
        }

        if (!routeAvailable) {
            stopForMissingRoute();
            npc.m_21563_().m_24960_(target, 34.0F, 34.0F);
            return;
        }

        Vec3 delta = routeWaypoint.m_82546_(npc.m_20182_());
        // Sitting on the waypoint yields zero velocity rather than a division by a zero length.
        if (delta.m_82556_() < 1.0E-6D) {
            npc.m_20256_(Vec3.f_82478_);
        } else {
            Vec3 movement = movementToward(delta);
            if (!NpcFlightRoutePlanner.isImmediateStepClear(npc, movement)) {
                // 下一步受阻：放弃当前航点，原地停下并等待重试。
                routeAvailable = false;
                routeRetryTicks = ROUTE_RETRY_TICKS;
                stopForMissingRoute();
                npc.m_21563_().m_24960_(target, 34.0F, 34.0F);
                return;
            }
            npc.m_20256_(movement);
            movementCommanded = true;
        }
        npc.m_21563_().m_24960_(target, 34.0F, 34.0F);
    }

    /** 路线停滞或缺失的连续 tick 数是否已达到给定值。 */
    public boolean hasRouteFailureForTicks(int minimumTicks) {
        return routeStallTicks >= Math.max(1, minimumTicks);
    }

    private void observePreviousMovement() {
        Vec3 current = npc.m_20182_();
        if (movementCommanded) {
            // For example, 0.04 blocks of movement gives 0.0016, below 0.0025, so it counts as a
            // stall.
            if (current.m_82557_(previousRoutePosition)
                    < ROUTE_PROGRESS_EPSILON_SQR) {
                routeStallTicks++;
            } else {
                routeStallTicks = 0;
            }
        }
        movementCommanded = false;
        previousRoutePosition = current;
    }

    private void refreshRoute() {
        NpcFlightRoutePlanner.Route route =
                NpcFlightRoutePlanner.plan(npc, segmentDestination);
        if (route == null) {
            routeAvailable = false;
            routeRetryTicks = ROUTE_RETRY_TICKS;
            return;
        }
        routeWaypoint = route.firstWaypoint();
        routeAvailable = true;
        routeRetryTicks = 0;
        routeStallTicks = 0;
        // A detour route stretches the segment to at least 25 ticks, so the timer does not cut the
        // detour short.
        if (!route.direct()) segmentTicks = Math.max(segmentTicks, MAX_SEGMENT_TICKS);
    }

    private void stopForMissingRoute() {
        npc.m_20256_(Vec3.f_82478_);
        movementCommanded = false;
        routeStallTicks++;
    }

    private static Vec3 movementToward(Vec3 delta) {
        double horizontalLength = Math.sqrt(
                delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
        // Horizontal speed is 0.12 + 0.08 × distance, capped at 0.52: 2 blocks gives 0.28, and 5
        // blocks or more gives 0.52. Vertical speed is 0.18 of the height gap, clamped to ±0.31,
        // so a gap of 1 gives 0.18 and a gap of 3 gives 0.31.
        double horizontalSpeed = Math.min(MAX_HORIZONTAL_SPEED, 0.12D
                + horizontalLength * 0.08D);
        double scale = horizontalLength < 1.0E-6D
                ? 0.0D : horizontalSpeed / horizontalLength;
        return new Vec3(
                delta.f_82479_ * scale,
                clamp(delta.f_82480_ * 0.18D, -MAX_VERTICAL_SPEED, MAX_VERTICAL_SPEED),
                delta.f_82481_ * scale);
    }

    private void selectNextSegment(LivingEntity target) {
        segmentSerial++;
        Maneuver[] maneuvers = Maneuver.values();
        Maneuver next = maneuvers[npc.m_217043_().m_188503_(
                maneuvers.length)];
        // A repeat is shifted by 1 to 3 places modulo 4, so the same maneuver never runs twice in
        // a row. For example, after STRAFE (index 3), (3 + 1 + r) % 4 gives index 0, 1 or 2.
        if (next == maneuver && maneuvers.length > 1) {
            next = maneuvers[(next.ordinal() + 1
                    + npc.m_217043_().m_188503_(maneuvers.length - 1))
                    % maneuvers.length];
        }
        maneuver = next;
        segmentTicks = MIN_SEGMENT_TICKS
                + npc.m_217043_().m_188503_(MAX_SEGMENT_TICKS - MIN_SEGMENT_TICKS + 1);

        Vec3 fromTarget = npc.m_20182_().m_82546_(target.m_20182_());
        Vec3 radial = new Vec3(fromTarget.f_82479_, 0.0D, fromTarget.f_82481_);
        // When the NPC is straight above or below the target there is no horizontal direction.
        // Instead an angle is built from the entity id and segment serial.
        if (radial.m_82556_() < 1.0E-5D) {
            double seed = (npc.m_19879_() * 0.754877666D
                    + segmentSerial * 0.381966011D)
                    * Math.PI * 2.0D;
            radial = new Vec3(Math.cos(seed), 0.0D, Math.sin(seed));
        } else {
            radial = radial.m_82541_();
        }

        boolean ranged = NpcCombatTactics.prefersRangedCombat(npc);
        double distance = ranged
                ? RANGED_MIN_DISTANCE
                + npc.m_217043_().m_188500_()
                * (RANGED_MAX_DISTANCE - RANGED_MIN_DISTANCE)
                : MELEE_DISTANCE
                + npc.m_217043_().m_188500_() * 0.25D;
        // Cut ranges are: diagonal 0.55 to 0.90, strafe 0.85 to 1.30, and climb or dive 0.20 to
        // 0.50.
        double angularCut = switch (maneuver) {
            case DIAGONAL_CUT -> 0.55D + npc.m_217043_().m_188500_() * 0.35D;
            case STRAFE -> 0.85D + npc.m_217043_().m_188500_() * 0.45D;
            case CLIMB, DIVE -> 0.20D + npc.m_217043_().m_188500_() * 0.30D;
        };
        // The serial grows by one per segment, so the sign flips each segment and the side
        // alternates.
        if (((npc.m_19879_() + segmentSerial) & 1) != 0) angularCut = -angularCut;
        // Height offsets are: diagonal ±2, strafe ±1.25, climb +3 to +6, and dive -6 to -3.
        double heightDelta = switch (maneuver) {
            case DIAGONAL_CUT -> (npc.m_217043_().m_188500_() - 0.5D) * 4.0D;
            case STRAFE -> (npc.m_217043_().m_188500_() - 0.5D) * 2.5D;
            case CLIMB -> 3.0D + npc.m_217043_().m_188500_() * 3.0D;
            case DIVE -> -3.0D - npc.m_217043_().m_188500_() * 3.0D;
        };
        Vec3 desired = FlightCombatGeometry.radialPoint(
                target.m_20182_(), radial, angularCut, distance);
        segmentDestination = new Vec3(desired.f_82479_,
                ranged
                        ? rangedCombatY(target, heightDelta)
                        : meleeCombatY(target, heightDelta),
                desired.f_82481_);
    }

    private double rangedCombatY(
            LivingEntity target, double heightDelta) {
        return FlightCombatGeometry.rangedY(npc, target, heightDelta);
    }

    private double meleeCombatY(
            LivingEntity target, double heightDelta) {
        return FlightCombatGeometry.meleeY(npc, target, heightDelta);
    }

    private void tickAirborneMelee(LivingEntity target) {
        // 飞行时自行处理近战接触攻击，按固定间隔冷却。
        if (airborneMeleeAttackCooldownTicks > 0) {
            airborneMeleeAttackCooldownTicks--;
        }
        double reach = npc.m_20205_() * 2.0D;
        // The squared distance is compared against (2 × NPC width)² plus the target's width. With
        // both widths at 0.6, that is 1.44 + 0.6 = 2.04.
        double attackReachSqr = reach * reach + target.m_20205_();
        if (airborneMeleeAttackCooldownTicks <= 0
                && npc.m_20280_(target) <= attackReachSqr
                && npc.canAttackCombatTarget(target)) {
            // Swing and attack at most once per 20 ticks. The cooldown does not tick while the
            // hover or channeling early returns skip this call.
            airborneMeleeAttackCooldownTicks =
                    AIRBORNE_MELEE_ATTACK_INTERVAL_TICKS;
            npc.m_6674_(InteractionHand.MAIN_HAND);
            npc.m_7327_(target);
        }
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
