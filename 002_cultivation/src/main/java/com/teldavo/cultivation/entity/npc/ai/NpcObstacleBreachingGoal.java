/*
 * Decides when a cultivator NPC should cast an obstacle breach while chasing a target. Every
 * can-use poll first runs observeRoute, which samples the NPC's position and its distance to the
 * target at most once per five ticks and builds up stalledTicks. The goal starts only when that
 * count has reached REQUIRED_STALLED_TICKS, no retry cooldown is active and NpcObstacleBreaching
 * returns a plan. Starting takes that stored plan, casts it once, sets a cooldown based on the
 * outcome and clears all sampling state, so the next breach needs a fresh stall.
 */
package com.teldavo.cultivation.entity.npc.ai;

import com.teldavo.cultivation.entity.npc.NpcObstacleBreaching;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Casts an obstacle breach once the NPC's route to an unseen target has stalled.
 */
public final class NpcObstacleBreachingGoal extends Goal {
    /**
     * Serves as the stall threshold and also caps both tick counters; sampling every 5 ticks with
     * no progress, 8 samples reach it.
     */
    public static final int REQUIRED_STALLED_TICKS = 40;
    private static final int SAMPLE_INTERVAL_TICKS = 5;
    private static final int SUCCESS_RETRY_TICKS = 40;
    private static final int FAILED_RETRY_TICKS = 20;
    /**
     * Squared so it can be compared with squared movement: moving 0.2 blocks or more between
     * samples (0.04 squared) counts as progress.
     */
    private static final double MIN_SAMPLE_MOVEMENT_SQR = 0.2D * 0.2D;
    /**
     * The distance to the target must shrink by at least this much between two samples to count as
     * approaching.
     */
    private static final double MIN_DISTANCE_IMPROVEMENT = 0.20D;

    private final WanderingCultivatorEntity npc;
    private final CultivatorFlightCombatGoal flightCombatGoal;

    private UUID observedTargetId;
    private Vec3 samplePosition = Vec3.f_82478_;
    private double sampleDistance = Double.POSITIVE_INFINITY;
    /**
     * MIN_VALUE marks that no sample exists yet, so the next valid poll starts a new observation.
     */
    private int lastSampleTick = Integer.MIN_VALUE;
    private int observedTargetTicks;
    private boolean sampleWasFlying;
    private boolean groundPathGraceConsumed;
    private int stalledTicks;
    private long retryAfterGameTime;
    /**
     * Set by the use check and handed to start, which clears it as soon as it reads it.
     */
    private NpcObstacleBreaching.Plan pendingPlan;
    private NpcSpellCaster.CastOutcome lastOutcome = new NpcSpellCaster.CastOutcome(false, List.of());

    public NpcObstacleBreachingGoal(
            WanderingCultivatorEntity npc,
            CultivatorFlightCombatGoal flightCombatGoal) {
        this.npc = npc;
        this.flightCombatGoal = flightCombatGoal;
        m_7021_(EnumSet.of(Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        LivingEntity target = npc.m_5448_();
        // Observation runs on every poll, even during the cooldown, so stall time keeps building
        // while a retry is pending.
        observeRoute(target);
        if (npc.m_9236_().m_46467_() < retryAfterGameTime
                || stalledTicks < REQUIRED_STALLED_TICKS) {
            return false;
        }
        pendingPlan = NpcObstacleBreaching.findPlan(npc, target, true).orElse(null);
        return pendingPlan != null;
    }

    @Override
    public void m_8056_() {
        NpcObstacleBreaching.Plan plan = pendingPlan;
        pendingPlan = null;
        if (plan == null) {
            return;
        }

        Vec3 aim = plan.aimPoint();
        npc.m_21563_().m_24950_(aim.f_82479_, aim.f_82480_, aim.f_82481_, 45.0F, 45.0F);
        lastOutcome = NpcSpellCaster.castObstacleBreach(npc, plan);
        // A successful cast waits 40 game ticks and a failed one 20; for example, a failure at
        // game time 1000 allows the next attempt from 1020.
        retryAfterGameTime = npc.m_9236_().m_46467_() + (lastOutcome.success()
                ? SUCCESS_RETRY_TICKS : FAILED_RETRY_TICKS);
        // Clearing the observation drops stalledTicks to zero, so even after the cooldown a full
        // new stall is needed before the next cast.
        resetObservation();
    }

    @Override
    public boolean m_8045_() {
        // Never continues, so each start is exactly one cast attempt.
        return false;
    }

    private void observeRoute(LivingEntity target) {
        // Any failed precondition, such as a missing, dead or removed target, a blocking NPC state
        // or a squared distance over 256, wipes all progress at once.
        if (!(target != null && target.m_6084_() && !target.m_213877_()
                && npc.canPursueCombatTarget(target)
                && !npc.isNpcSoulState()
                && !npc.isTradingFreeze()
                && !npc.isNpcCombatChanneling()
                && !npc.isEmergencyCombatStateActive()
                && !npc.m_6117_()
                && npc.m_20280_(target) <= 256.0D
                && !npc.m_142582_(target))) {
            resetObservation();
            return;
        }

        UUID targetId = target.m_20148_();
        int now = npc.f_19797_;
        double distance = npc.m_20270_(target);
        // A new target, no earlier sample, or a tick counter that has gone backwards restarts the
        // observation with this poll as its first sample.
        if (!targetId.equals(observedTargetId) || lastSampleTick == Integer.MIN_VALUE
                || now < lastSampleTick) {
            beginObservation(targetId, now, distance, npc.m_20068_());
            return;
        }

        int elapsed = now - lastSampleTick;
        // Polls that fall between samples are skipped and elapsed keeps growing, so a 12-tick gap
        // adds all 12 ticks at the next sample.
        if (elapsed < SAMPLE_INTERVAL_TICKS) {
            return;
        }

        boolean flyingRoute = npc.m_20068_();
        // Switching between flying and ground routes throws away the old sample, because the two
        // modes judge a stall in different ways.
        if (flyingRoute != sampleWasFlying) {
            beginObservation(targetId, now, distance, flyingRoute);
            return;
        }
        observedTargetTicks = Math.min(
                REQUIRED_STALLED_TICKS,
                observedTargetTicks + elapsed);

        boolean acceptedGroundPath = false;
        if (!flyingRoute) {
            Path path = npc.m_21573_().m_6570_(target, 0);
            acceptedGroundPath = path != null && path.m_77403_();
        }
        boolean moved = npc.m_20182_().m_82557_(samplePosition)
                >= MIN_SAMPLE_MOVEMENT_SQR;
        boolean approached = sampleDistance - distance >= MIN_DISTANCE_IMPROVEMENT;
        if (flyingRoute) {
            // While flying, a stall is taken from the flight goal's route-failure tracking.
            stalledTicks = observedTargetTicks >= REQUIRED_STALLED_TICKS
                    && flightCombatGoal.hasRouteFailureForTicks(REQUIRED_STALLED_TICKS)
                    ? REQUIRED_STALLED_TICKS : 0;
        } else if (acceptedGroundPath && !groundPathGraceConsumed) {
            // Allow one idle window for ordinary navigation to start.
            groundPathGraceConsumed = true;
            stalledTicks = 0;
        } else if (moved || approached) {
            stalledTicks = 0;
        } else {
            // Stall time grows by the real elapsed ticks, so one long gap can complete a stall by
            // itself: 40 ticks with no movement and no approach jump straight to the threshold.
            stalledTicks = Math.min(REQUIRED_STALLED_TICKS, stalledTicks + elapsed);
        }
        // The current sample becomes the new baseline, so progress is measured against the
        // previous sample, not the first one.
        samplePosition = npc.m_20182_();
        sampleDistance = distance;
        lastSampleTick = now;
    }

    private void beginObservation(
            UUID targetId,
            int now,
            double distance,
            boolean flyingRoute) {
        observedTargetId = targetId;
        samplePosition = npc.m_20182_();
        sampleDistance = distance;
        lastSampleTick = now;
        // Both counters restart, and the ground-path grace becomes available again for the new
        // observation.
        observedTargetTicks = 0;
        sampleWasFlying = flyingRoute;
        groundPathGraceConsumed = false;
        stalledTicks = 0;
    }

    private void resetObservation() {
        observedTargetId = null;
        samplePosition = Vec3.f_82478_;
        sampleDistance = Double.POSITIVE_INFINITY;
        lastSampleTick = Integer.MIN_VALUE;
        observedTargetTicks = 0;
        sampleWasFlying = false;
        groundPathGraceConsumed = false;
        stalledTicks = 0;
    }

    public int stalledTicksForGameTest() {
        return stalledTicks;
    }

    public NpcSpellCaster.CastOutcome lastOutcomeForGameTest() {
        return lastOutcome;
    }
}
