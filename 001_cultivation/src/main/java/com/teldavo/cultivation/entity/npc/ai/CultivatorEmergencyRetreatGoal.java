/*
 * Drives an NPC away from its target while the entity reports that it should retreat, and keeps
 * running as long as an emergency self-destruct charge is under way. The retreat and self-destruct
 * state lives on the entity; this goal only calls its begin, tick and end methods. Each tick it
 * first advances a running charge. Otherwise it asks the entity whether to start one, given how
 * many ticks it has retreated so far. If not, and the repath delay has run out, it picks a point
 * 18 blocks away in a slightly randomized direction. It reaches that point by ground pathfinding,
 * or by setting velocity directly when gravity is off or sword flight is active.
 */
package com.teldavo.cultivation.entity.npc.ai;

import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public class CultivatorEmergencyRetreatGoal extends Goal {

    private static final double RETREAT_DISTANCE = 18.0;
    private static final double RETREAT_RANDOM_SPREAD = 0.75;
    private static final double GROUND_RETREAT_SPEED = 1.25;
    private static final double AIR_RETREAT_SPEED = 0.46;

    private final WanderingCultivatorEntity npc;

    private int retreatTicks = 0;
    private int repathDelay = 0;

    public CultivatorEmergencyRetreatGoal(WanderingCultivatorEntity npc) {
        this.npc = npc;
        // Claiming MOVE and LOOK stops other goals that use the move or look controls from running
        // at the same time.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // A charge in progress keeps the goal active whatever the target state is, so the charge
        // is ticked to its end.
        if (npc.isEmergencySelfDestructCharging()) {
            return true;
        }
        return npc.shouldEmergencyRetreatFrom(npc.getTarget());
    }

    @Override
    public boolean canContinueToUse() {
        if (npc.isEmergencySelfDestructCharging()) {
            return true;
        }
        return npc.shouldEmergencyRetreatFrom(npc.getTarget());
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        retreatTicks = 0;
        repathDelay = 0;
        npc.beginEmergencyRetreat();
    }

    @Override
    public void stop() {
        // While charging, the retreat state and the navigation are left alone, so stopping the
        // goal does not interrupt the charge.
        if (!npc.isEmergencySelfDestructCharging()) {
            npc.endEmergencyRetreat();
            npc.getNavigation().stop();
        }
    }

    @Override
    public void tick() {
        LivingEntity target = npc.getTarget();
        if (npc.isEmergencySelfDestructCharging()) {
            npc.tickEmergencySelfDestructCharge(target);
            return;
        }
        if (target == null || !target.isAlive()) {
            return;
        }

        // Counts only ticks with a live target; the entity uses this count to decide on
        // self-destruct.
        retreatTicks++;
        npc.beginEmergencyRetreat();
        npc.getLookControl().setLookAt(target, 30.0f, 30.0f);

        if (npc.shouldEmergencySelfDestructAgainst(target, retreatTicks)) {
            npc.beginEmergencySelfDestruct(target);
            npc.tickEmergencySelfDestructCharge(target);
            return;
        }

        if (repathDelay > 0) {
            repathDelay--;
            return;
        }
        // The next repath comes 8 to 15 ticks later, since nextInt(8) gives 0 to 7.
        repathDelay = 8 + npc.getRandom().nextInt(8);

        moveAwayFrom(target);
    }

    private void moveAwayFrom(LivingEntity target) {
        Vec3 away = npc.position().subtract(target.position());
        // When the positions coincide, pick a random horizontal direction whose components each
        // lie in [-0.5, 0.5).
        if (away.lengthSqr() < 1.0E-4) {
            away = new Vec3(npc.getRandom().nextDouble() - 0.5, 0.0, npc.getRandom().nextDouble() - 0.5);
        }
        Vec3 horizontal = new Vec3(away.x, 0.0, away.z);
        // Also catches a target directly above or below, where the away vector has no horizontal
        // part.
        if (horizontal.lengthSqr() < 1.0E-4) {
            return;
        }
        // Gives a rotation of up to ±0.375 radians, about ±21 degrees, so repeated retreats do not
        // follow one straight line.
        double spread = (npc.getRandom().nextDouble() - 0.5) * RETREAT_RANDOM_SPREAD;
        Vec3 dir = horizontal.normalize().yRot((float) spread);

        if (!npc.isNoGravity() && !npc.isNpcSwordFlightActive()) {
            Vec3 dest = npc.position().add(dir.scale(RETREAT_DISTANCE));
            // The path target's Y is the surface height at the destination column, so navigation
            // aims at standable ground.
            int groundY = npc.level().getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(dest.x),
                (int) Math.floor(dest.z));
            npc.getNavigation().moveTo(dest.x, groundY, dest.z, GROUND_RETREAT_SPEED);
        } else {
            // Flying retreat sets velocity directly with a small upward component and clears
            // fallDistance, so the flight builds up no fall damage.
            npc.setDeltaMovement(dir.x * AIR_RETREAT_SPEED, 0.10, dir.z * AIR_RETREAT_SPEED);
            npc.hasImpulse = true;
            npc.fallDistance = 0.0f;
        }
    }
}
