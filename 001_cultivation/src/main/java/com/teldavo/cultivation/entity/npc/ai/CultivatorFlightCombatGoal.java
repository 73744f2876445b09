/*
 * Steers a flying NPC around its target in short randomized segments. The goal can only run while
 * gravity is off, combat flight is allowed and no trading, emergency, channelling or item-use
 * state blocks it. Each tick sets velocity toward the current segment destination. A new segment
 * is chosen when its timer runs out or the NPC comes within one block of the destination. Each new
 * segment takes a maneuver different from the last and a point around the target at a ranged or
 * melee distance. The point is rotated by a maneuver-specific angle, and its height is clamped to
 * 3 to 15 blocks above the ground under the target. Two getters expose the current maneuver and
 * destination to game tests.
 */
package com.teldavo.cultivation.entity.npc.ai;

import com.teldavo.cultivation.entity.npc.NpcCombatTactics;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class CultivatorFlightCombatGoal extends Goal {
    public static final double RANGED_MIN_DISTANCE = 8.0;
    public static final double RANGED_MAX_DISTANCE = 16.0;
    public static final double MELEE_DISTANCE = 2.4;
    public static final int MIN_SEGMENT_TICKS = 9;
    public static final int MAX_SEGMENT_TICKS = 25;
    private static final double MIN_HEIGHT = 3.0;
    private static final double MAX_HEIGHT = 15.0;
    private static final double MAX_HORIZONTAL_SPEED = 0.52;
    private static final double MAX_VERTICAL_SPEED = 0.31;

    private final WanderingCultivatorEntity npc;
    private Vec3 segmentDestination = Vec3.ZERO;
    private Maneuver maneuver = Maneuver.STRAFE;
    private int segmentTicks;
    private int segmentSerial;

    public CultivatorFlightCombatGoal(WanderingCultivatorEntity npc) {
        this.npc = npc;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (npc.isTradingFreeze()
            || npc.isEmergencyCombatStateActive()
            || npc.isNpcCombatChanneling()
            || !npc.canUseCombatFlight()
            || npc.isUsingItem()
            || !npc.isNoGravity()) {
            return false;
        }
        LivingEntity target = npc.getTarget();
        // Called for its side effect of clearing an unusable target; a true result ends the goal
        // right away.
        if (npc.clearCombatTargetIfUnusable(target)) {
            return false;
        }
        return target != null
            && target.isAlive()
            && npc.canUseCombatTarget(target);
    }

    @Override
    public boolean canContinueToUse() {
        // Rechecking every activation condition each tick drops the goal as soon as flight, the
        // target or a blocking state changes.
        return canUse();
    }

    @Override
    public void start() {
        // Zero makes the pre-decrement in tick reach zero or below on the first tick, so a segment
        // is chosen before any movement.
        segmentTicks = 0;
        segmentSerial = 0;
    }

    @Override
    public void stop() {
        segmentTicks = 0;
        segmentDestination = Vec3.ZERO;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        LivingEntity target = npc.getTarget();
        // Holds the NPC still in midair while it channels.
        if (target == null || npc.isNpcCombatChanneling()) {
            npc.setDeltaMovement(Vec3.ZERO);
            return;
        }
        if (--segmentTicks <= 0 || npc.position().distanceToSqr(segmentDestination) < 1.0) {
            selectNextSegment(target);
        }

        Vec3 delta = segmentDestination.subtract(npc.position());
        if (delta.lengthSqr() < 0.000001) {
            npc.setDeltaMovement(Vec3.ZERO);
        } else {
            double horizontalLength = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
            // Horizontal speed grows with distance, as 0.12 + 0.08·d capped at 0.52. For example,
            // d=2 gives 0.28 and any d≥5 gives 0.52. The scale then resizes the x/z delta to that
            // speed.
            double horizontalSpeed = Math.min(MAX_HORIZONTAL_SPEED, 0.12 + horizontalLength * 0.08);
            double scale = horizontalLength < 0.000001 ? 0.0 : horizontalSpeed / horizontalLength;
            // Vertical speed is 0.18 times the height gap, clamped to ±0.31: a gap of 1 gives 0.18
            // and any gap above about 1.72 gives 0.31.
            npc.setDeltaMovement(
                delta.x * scale,
                clamp(delta.y * 0.18, -MAX_VERTICAL_SPEED, MAX_VERTICAL_SPEED),
                delta.z * scale
            );
        }
        npc.getLookControl().setLookAt(target, 34.0f, 34.0f);
    }

    private void selectNextSegment(LivingEntity target) {
        segmentSerial++;
        Maneuver[] values = Maneuver.values();
        Maneuver next = values[npc.getRandom().nextInt(values.length)];
        // Adding an offset of 1 to n−1 to the ordinal, modulo n, can never land back on the
        // current maneuver. For example, from STRAFE (3) with offset 1, (3+1)%4=0 gives
        // DIAGONAL_CUT.
        if (next == maneuver && values.length > 1) {
            next = values[(next.ordinal() + 1 + npc.getRandom().nextInt(values.length - 1)) % values.length];
        }
        maneuver = next;
        // nextInt(17) makes the duration 9 to 25 ticks inclusive.
        segmentTicks = MIN_SEGMENT_TICKS + npc.getRandom().nextInt(MAX_SEGMENT_TICKS - MIN_SEGMENT_TICKS + 1);

        Vec3 fromTarget = npc.position().subtract(target.position());
        Vec3 radial = new Vec3(fromTarget.x, 0.0, fromTarget.z);
        if (radial.lengthSqr() < 0.00001) {
            // When the NPC is straight above or below the target, a direction is derived from the
            // entity id and segment serial, so different NPCs and successive segments fan out.
            double seed = (npc.getId() * 0.754877666 + segmentSerial * 0.381966011) * Math.PI * 2.0;
            radial = new Vec3(Math.cos(seed), 0.0, Math.sin(seed));
        } else {
            radial = radial.normalize();
        }
        boolean ranged = NpcCombatTactics.prefersRangedCombat(npc);
        // Ranged NPCs orbit 8 to 16 blocks out, melee NPCs 2.4 to 3.6.
        double distance = ranged
            ? RANGED_MIN_DISTANCE + npc.getRandom().nextDouble() * (RANGED_MAX_DISTANCE - RANGED_MIN_DISTANCE)
            : MELEE_DISTANCE + npc.getRandom().nextDouble() * 1.2;
        // Rotation in radians of the radial direction around the target: strafe 0.85–1.30,
        // diagonal 0.55–0.90, climb and dive 0.20–0.50.
        double angularCut = switch (maneuver) {
            case DIAGONAL_CUT -> 0.55 + npc.getRandom().nextDouble() * 0.35;
            case STRAFE -> 0.85 + npc.getRandom().nextDouble() * 0.45;
            case CLIMB, DIVE -> 0.20 + npc.getRandom().nextDouble() * 0.30;
        };
        // The sign flips with the parity of id plus serial, so consecutive segments swing to
        // alternating sides.
        if (((npc.getId() + segmentSerial) & 1) != 0) {
            angularCut = -angularCut;
        }
        // Height offset from the base: diagonal ±2, strafe ±1.25, climb +6 to +9, dive −4 to −7.
        double heightDelta = switch (maneuver) {
            case DIAGONAL_CUT -> (npc.getRandom().nextDouble() - 0.5) * 4.0;
            case STRAFE -> (npc.getRandom().nextDouble() - 0.5) * 2.5;
            case CLIMB -> 6.0 + npc.getRandom().nextDouble() * 3.0;
            case DIVE -> -4.0 - npc.getRandom().nextDouble() * 3.0;
        };
        Vec3 desired = target.position().add(radial.yRot((float) angularCut).scale(distance));
        segmentDestination = new Vec3(desired.x, combatY(target, heightDelta), desired.z);
    }

    private double combatY(LivingEntity target, double heightDelta) {
        int ground = npc.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, target.getBlockX(), target.getBlockZ());
        // The base sits 1.5 above the target's eyes but at least 3 above ground. For example, with
        // ground 64 and eyes at 66 the base is max(67.5, 67)=67.5. A climb of +8 then gives 75.5,
        // inside [67, 79].
        double targetBase = Math.max(target.getEyeY() + 1.5, ground + MIN_HEIGHT);
        return clamp(targetBase + heightDelta,
            Math.max(npc.level().getMinBuildHeight() + 1.0, ground + MIN_HEIGHT),
            Math.min(npc.level().getMaxBuildHeight() - 2.0, ground + MAX_HEIGHT));
    }

    public Maneuver currentManeuverForGameTest() {
        return maneuver;
    }

    public Vec3 destinationForGameTest() {
        return segmentDestination;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * The re-pick in selectNextSegment relies on ordinals, and both switch expressions must cover
     * every constant.
     */
    public enum Maneuver {
        DIAGONAL_CUT,
        CLIMB,
        DIVE,
        STRAFE
    }
}
