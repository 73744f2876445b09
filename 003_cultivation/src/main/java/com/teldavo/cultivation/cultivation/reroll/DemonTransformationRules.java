package com.teldavo.cultivation.cultivation.reroll;

import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.race.RaceForm;
import com.teldavo.cultivation.cultivation.technique.Technique;

import org.jetbrains.annotations.Nullable;

/**
 * Pure rules for the half-demon transformation: while a
 * {@link Technique#HUA_YAO_DA_FA} half-demon has a full bloodline share
 * ({@link BloodlineShareRules#isFull}), each update adds one tick of
 * progress; losing eligibility resets it. Reaching {@link #TRANSFORM_TICKS}
 * makes the transformation ready.
 */
public final class DemonTransformationRules {

    private DemonTransformationRules() {
    }

    /** 60 s of uninterrupted eligibility. */
    public static final int TRANSFORM_TICKS = 1200;

    /** Announce progress milestones every 5 s while accumulating. */
    public static final int ANNOUNCE_INTERVAL_TICKS = 100;

    /** Particle interval in ticks while accumulating. */
    public static final int PARTICLE_INTERVAL_TICKS = 20;

    public enum Step {
        /** Not eligible and no progress to discard. */
        IDLE,
        /** Accumulating ticks (post increment). */
        PROGRESS,
        /** Lost eligibility with progress: counter cleared. */
        RESET,
        /** Threshold reached: trigger the transformation. */
        READY
    }

    public static boolean eligible(@Nullable Race race, double bloodlineShare, @Nullable Technique mainTechnique) {
        return race == Race.HALF_DEMON
                && BloodlineShareRules.isFull(bloodlineShare)
                && mainTechnique == Technique.HUA_YAO_DA_FA;
    }

    /**
     * A half-demon using 化妖大法 whose bloodline share is not full, so no
     * progress accrues.
     */
    public static boolean equippedButThin(@Nullable Race race, double bloodlineShare, @Nullable Technique mainTechnique) {
        // Never true together with eligible(): this differs only in requiring the share to be not
        // full.
        return race == Race.HALF_DEMON
                && mainTechnique == Technique.HUA_YAO_DA_FA
                && !BloodlineShareRules.isFull(bloodlineShare);
    }

    /** Progress update: ineligible resets to 0, eligible grows +1 capped at the top. */
    public static int nextTicks(boolean eligible, int currentTicks) {
        if (!eligible) {
            return 0;
        }
        // Negative stored values count as 0. Example: 1199 becomes 1200, and 1200 stays 1200.
        return Math.min(TRANSFORM_TICKS, Math.max(0, currentTicks) + 1);
    }

    public static Step classify(boolean eligible, int before, int after) {
        if (!eligible) {
            // RESET is reported only when progress existed, so repeated ineligible updates stay
            // IDLE.
            return before > 0 ? Step.RESET : Step.IDLE;
        }
        // Because nextTicks holds at the cap, READY repeats on every later eligible update until
        // the counter is cleared.
        return after >= TRANSFORM_TICKS ? Step.READY : Step.PROGRESS;
    }

    /** 0..100, monotonic in ticks. */
    public static int percent(int ticks) {
        // Integer division floors: 600 gives 50 and 1199 gives 99, so 100 appears only at the cap.
        return Math.max(0, Math.min(100, Math.max(0, ticks) * 100 / TRANSFORM_TICKS));
    }

    /** Milestones land every {@link #ANNOUNCE_INTERVAL_TICKS} while accumulating. */
    public static boolean announces(int afterTicks) {
        // Fires at 100, 200 … 1100. The start and the cap are excluded, and READY covers the cap.
        return afterTicks > 0 && afterTicks < TRANSFORM_TICKS && afterTicks % ANNOUNCE_INTERVAL_TICKS == 0;
    }

    /**
     * Whether the transformation must wait: the subject is dead, in soul
     * state, in tribulation, projecting, or already in demon-beast form.
     */
    public static boolean shouldDefer(boolean alive, boolean soulState, boolean tribulating,
                                      boolean projecting, @Nullable RaceForm form) {
        return !alive || soulState || tribulating || projecting
                || form == RaceForm.DEMON_BEAST;
    }
}
