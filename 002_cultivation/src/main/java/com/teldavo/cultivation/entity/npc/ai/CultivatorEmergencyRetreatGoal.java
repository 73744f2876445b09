/*
 * Drives a cultivator NPC away from its current target while the entity says it should retreat,
 * and keeps the goal running while an emergency self-destruct charges. Each active tick it
 * re-asserts the retreat state, faces the target, and asks the entity whether the elapsed retreat
 * time warrants self-destructing. On the ground it sends a navigation order to a point 18 blocks
 * away every 8–15 ticks. In flight it stops ground navigation and sets velocity toward waypoints
 * from NpcFlightRoutePlanner. repathDelay and airborneWaypoint are the state shared between tick
 * and the airborne helpers.
 */
package com.teldavo.cultivation.entity.npc.ai;

import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class CultivatorEmergencyRetreatGoal extends Goal {
    /**
     * Distance in blocks from the NPC's current position to each chosen retreat destination, on
     * the ground and in the air.
     */
    private static final double RETREAT_DISTANCE = 18.0;
    /**
     * (nextDouble - 0.5) * 0.75 gives a yaw offset of up to ±0.375 radians around the direct
     * away-from-target direction.
     */
    private static final double RETREAT_RANDOM_SPREAD = 0.75;
    private static final double GROUND_RETREAT_SPEED = 1.25;
    /**
     * Velocity magnitude per tick, written straight into deltaMovement, unlike the ground value,
     * which is a navigation speed.
     */
    private static final double AIR_RETREAT_SPEED = 0.46;

    private final WanderingCultivatorEntity npc;
    private int retreatTicks = 0;
    /**
     * Countdown to the next repath, shared by the ground and airborne branches of tick.
     */
    private int repathDelay = 0;
    @Nullable
    private Vec3 airborneWaypoint;

    public CultivatorEmergencyRetreatGoal(WanderingCultivatorEntity npc) {
        this.npc = npc;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // While a self-destruct is charging, the goal stays active whatever the target is, so stop
        // does not end the retreat mid-charge.
        if (npc.isEmergencySelfDestructCharging()) return true;
        LivingEntity target = npc.getTarget();
        return npc.shouldEmergencyRetreatFrom(target);
    }

    @Override
    public boolean canContinueToUse() {
        if (npc.isEmergencySelfDestructCharging()) return true;
        LivingEntity target = npc.getTarget();
        return npc.shouldEmergencyRetreatFrom(target);
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        retreatTicks = 0;
        repathDelay = 0;
        airborneWaypoint = null;
        npc.beginEmergencyRetreat();
    }

    @Override
    public void stop() {
        // If the goal ends because charging started, retreat state and navigation are left
        // untouched.
        if (!npc.isEmergencySelfDestructCharging()) {
            npc.endEmergencyRetreat();
            npc.getNavigation().stop();
        }
    }

    @Override
    public void tick() {
        LivingEntity target = npc.getTarget();
        if (npc.isEmergencySelfDestructCharging()) {
            // While charging, tick returns before moving, turning or advancing any counter.
            return;
        }
        if (target == null || !target.isAlive()) return;

        retreatTicks++;
        npc.beginEmergencyRetreat();
        npc.getLookControl().setLookAt(target, 30f, 30f);
        // retreatTicks counts only ticks that passed the live-target check, so the self-destruct
        // decision sees actual retreat time.
        if (npc.shouldEmergencySelfDestructAgainst(target, retreatTicks)) {
            npc.beginEmergencySelfDestruct(target);
            return;
        }
        if (npc.isNoGravity() || npc.isNpcSwordFlightActive()) {
            // Ground navigation is halted every airborne tick so it cannot fight the velocity set
            // below.
            npc.getNavigation().stop();
            if (repathDelay > 0) {
                repathDelay--;
            }
            // && binds tighter than ||: repath when the countdown expires, or when within 0.8
            // blocks (0.64 squared) of the current waypoint.
            if (repathDelay <= 0 || airborneWaypoint != null && npc.position().distanceToSqr(airborneWaypoint) < 0.64) {
                // 8 + nextInt(8) yields 8–15 ticks. A failed plan lowers this to 3 inside
                // selectAirborneRetreatWaypoint.
                repathDelay = 8 + npc.getRandom().nextInt(8);
                selectAirborneRetreatWaypoint(target);
            }
            followAirborneWaypoint();
            return;
        }

        // Between repaths the existing navigation path keeps running untouched.
        if (repathDelay > 0) {
            repathDelay--;
            return;
        }
        repathDelay = 8 + npc.getRandom().nextInt(8);

        moveAwayFrom(target);
    }

    private void moveAwayFrom(LivingEntity target) {
        Vec3 away = npc.position().subtract(target.position());
        // When the NPC sits on the target's position, a random horizontal direction replaces the
        // zero vector.
        if (away.lengthSqr() < 0.0001) {
            away = new Vec3(npc.getRandom().nextDouble() - 0.5, 0.0, npc.getRandom().nextDouble() - 0.5);
        }
        Vec3 horizontal = new Vec3(away.x, 0.0, away.z);
        // A target straight above or below leaves no horizontal direction, so no order is issued
        // and the next try waits for the countdown already reset in tick.
        if (horizontal.lengthSqr() < 0.0001) {
            return;
        }
        double spread = (npc.getRandom().nextDouble() - 0.5) * RETREAT_RANDOM_SPREAD;
        Vec3 dir = horizontal.normalize().yRot((float) spread);
        Vec3 dest = npc.position().add(dir.scale(RETREAT_DISTANCE));
        // The destination Y is the top motion-blocking, non-leaf block in that column, so
        // navigation aims at the surface.
        int groundY = npc.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(dest.x), (int) Math.floor(dest.z));
        npc.getNavigation().moveTo(dest.x, groundY, dest.z, GROUND_RETREAT_SPEED);
    }

    private void selectAirborneRetreatWaypoint(LivingEntity target) {
        Vec3 away = npc.position().subtract(target.position());
        if (away.lengthSqr() < 0.0001) {
            away = new Vec3(npc.getRandom().nextDouble() - 0.5, 0.0, npc.getRandom().nextDouble() - 0.5);
        }
        Vec3 horizontal = new Vec3(away.x, 0.0, away.z);
        if (horizontal.lengthSqr() < 0.0001) {
            airborneWaypoint = null;
            return;
        }
        double spread = (npc.getRandom().nextDouble() - 0.5) * RETREAT_RANDOM_SPREAD;
        Vec3 direction = horizontal.normalize().yRot((float) spread);
        Vec3 destination = npc.position().add(direction.scale(RETREAT_DISTANCE));
        NpcFlightRoutePlanner.Route route = NpcFlightRoutePlanner.plan(npc, destination);
        airborneWaypoint = route == null ? null : route.firstWaypoint();
        if (route == null) {
            // tick set the delay to 8–15 just before this call, so a failed plan cuts it to 3 for
            // a quicker retry.
            repathDelay = Math.min(repathDelay, 3);
        }
    }

    private void followAirborneWaypoint() {
        if (airborneWaypoint == null) {
            npc.setDeltaMovement(Vec3.ZERO);
            return;
        }
        Vec3 delta = airborneWaypoint.subtract(npc.position());
        // Within 0.001 blocks of the waypoint: stop, and the zero delay forces a new waypoint next
        // tick.
        if (delta.lengthSqr() < 1.0E-6) {
            npc.setDeltaMovement(Vec3.ZERO);
            airborneWaypoint = null;
            repathDelay = 0;
            return;
        }
        Vec3 movement = delta.normalize().scale(AIR_RETREAT_SPEED);
        // A blocked next step drops the waypoint and zeroes the delay, so tick selects a fresh
        // waypoint on the next tick.
        if (!NpcFlightRoutePlanner.isImmediateStepClear(npc, movement)) {
            npc.setDeltaMovement(Vec3.ZERO);
            airborneWaypoint = null;
            repathDelay = 0;
            return;
        }
        npc.setDeltaMovement(movement);
        // hasImpulse marks the velocity change for syncing, and resetting fallDistance keeps
        // flight from building fall damage.
        npc.hasImpulse = true;
        npc.fallDistance = 0.0F;
    }
}
