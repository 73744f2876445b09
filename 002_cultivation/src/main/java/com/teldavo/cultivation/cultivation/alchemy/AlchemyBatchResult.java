/*
 * Holds the outcome of one alchemy batch as a pill count per PillTier plus a count of failed
 * pills, with the batch size clamped to 0..64. roll simulates each pill through the rank's roll,
 * an optional one-step upgrade and an optional rescue to LOW. fromStoredCounts and fromLegacy
 * rebuild a result from saved numbers. Every factory returns successes plus failures equal to the
 * clamped size. The accessors derive totals and experience from AlchemyRank's per-tier and failure
 * rewards.
 */
package com.teldavo.cultivation.cultivation.alchemy;

import java.util.Arrays;

import net.minecraft.util.RandomSource;

public final class AlchemyBatchResult {
    private static final int TIER_COUNT = PillTier.values().length;

    /**
     * Indexed by PillTier ordinal, with one entry per tier.
     */
    private final int[] tierCounts;
    private final int failedCount;

    private AlchemyBatchResult(int[] tierCounts, int failedCount) {
        this.tierCounts = tierCounts;
        this.failedCount = failedCount;
    }

    public static AlchemyBatchResult roll(int pillCount, AlchemyRank rank, RandomSource random,
                                          double tierUpChance, double failureRescueChance) {
        // Negative counts give an empty batch, and counts above 64 are cut to 64.
        int safeCount = Math.max(0, Math.min(64, pillCount));
        double safeTierUp = clampChance(tierUpChance);
        double safeRescue = clampChance(failureRescueChance);
        int[] counts = new int[TIER_COUNT];
        int failures = 0;
        for (int i = 0; i < safeCount; i++) {
            PillTier rolled = rank.rollPillResult(random);
            // A null roll is a failure; the upgrade turns a failure into LOW and raises any other
            // tier by one step.
            if (safeTierUp > 0D && random.m_188501_() < safeTierUp) rolled = upgrade(rolled);
            // Rescue only gets its own draw for pills that are still failed after the upgrade
            // step.
            if (rolled == null && safeRescue > 0D && random.m_188500_() < safeRescue) {
                rolled = PillTier.LOW;
            }
            if (rolled == null) failures++;
            else counts[rolled.ordinal()]++;
        }
        return new AlchemyBatchResult(counts, failures);
    }

    public static AlchemyBatchResult fromStoredCounts(int pillCount, int[] storedCounts, int storedFailedCount) {
        int target = Math.max(0, Math.min(64, pillCount));
        int[] counts = new int[TIER_COUNT];
        int remaining = target;
        if (storedCounts != null) {
            // Stored counts fill tiers in ordinal order until the target is used up, and negative
            // values read as zero; for example, target 5 and stored {3, 4} give {3, 2}.
            for (int i = 0; i < Math.min(TIER_COUNT, storedCounts.length) && remaining > 0; i++) {
                int accepted = Math.min(remaining, Math.max(0, storedCounts[i]));
                counts[i] = accepted;
                remaining -= accepted;
            }
        }
        // Together with the next line, this makes the failures exactly the uncovered remainder,
        // whatever storedFailedCount says; for example, target 5, stored {2} and failed 0 give 3
        // failures.
        int failures = Math.min(remaining, Math.max(0, storedFailedCount));
        failures += remaining - failures;
        return new AlchemyBatchResult(counts, failures);
    }

    public static AlchemyBatchResult fromLegacy(int pillCount, int legacyTierOrdinal) {
        int target = Math.max(0, Math.min(64, pillCount));
        int[] counts = new int[TIER_COUNT];
        // An in-range ordinal puts the whole batch in that tier; any other value marks the whole
        // batch as failed.
        if (legacyTierOrdinal >= 0 && legacyTierOrdinal < TIER_COUNT) {
            counts[legacyTierOrdinal] = target;
            return new AlchemyBatchResult(counts, 0);
        }
        return new AlchemyBatchResult(counts, target);
    }

    public static AlchemyBatchResult ofCounts(int pillCount, int[] tierCounts, int failedCount) {
        return fromStoredCounts(pillCount, tierCounts, failedCount);
    }

    private static double clampChance(double chance) {
        // NaN and infinities become 0, which disables that chance.
        if (!Double.isFinite(chance)) return 0D;
        return Math.max(0D, Math.min(1D, chance));
    }

    private static PillTier upgrade(PillTier tier) {
        if (tier == null) return PillTier.LOW;
        PillTier[] values = PillTier.values();
        int next = tier.ordinal() + 1;
        // The top tier has no successor and stays unchanged.
        return next < values.length ? values[next] : tier;
    }

    public int count(PillTier tier) { return tierCounts[tier.ordinal()]; }
    /**
     * Returns a copy, so callers cannot change the stored counts.
     */
    public int[] tierCounts() { return Arrays.copyOf(tierCounts, tierCounts.length); }
    public int failedCount() { return failedCount; }
    public int successfulCount() {
        int total = 0;
        for (int count : tierCounts) total += count;
        return total;
    }
    public int totalCount() { return successfulCount() + failedCount; }
    public int experienceGain() {
        // Failed pills still award experience at the failure rate.
        int total = failedCount * AlchemyRank.xpGainForFailure();
        for (PillTier tier : PillTier.values()) total += count(tier) * AlchemyRank.xpGainFor(tier);
        return total;
    }
}
