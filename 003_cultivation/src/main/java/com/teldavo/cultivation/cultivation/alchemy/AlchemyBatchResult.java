/*
 * Rolls and holds the outcome of one alchemy batch as a count per pill tier plus a failure count,
 * capped at 64 pills. roll draws each pill from an AlchemyRank, may then raise it one tier, and
 * may rescue a failure. fromStoredCounts, ofCounts and fromLegacy rebuild a result without new
 * randomness. Instances are immutable: applyYieldChance returns a new result and tierCounts hands
 * out a copy. experienceGain prices the counts with AlchemyRank's per-tier and failure values.
 */
package com.teldavo.cultivation.cultivation.alchemy;

import java.util.Arrays;

import net.minecraft.util.RandomSource;

public final class AlchemyBatchResult {
    /**
     * Sizes every counts array, so an array index equals a PillTier ordinal.
     */
    private static final int TIER_COUNT = PillTier.values().length;

    private final int[] tierCounts;
    private final int failedCount;

    private AlchemyBatchResult(int[] tierCounts, int failedCount) {
        this.tierCounts = tierCounts;
        this.failedCount = failedCount;
    }

    public static AlchemyBatchResult roll(int pillCount,
                                          AlchemyRank rank,
                                          RandomSource random,
                                          double tierUpChance,
                                          double failureRescueChance) {
        // Negative counts give an empty batch and anything above 64 is cut to 64, so at most 64
        // pills are ever rolled.
        int safeCount = Math.max(0, Math.min(64, pillCount));
        // NaN and infinite chances count as 0; others are held between 0 and 1.
        double safeTierUp = clampChance(tierUpChance);
        double safeRescue = clampChance(failureRescueChance);
        int[] counts = new int[TIER_COUNT];
        int failures = 0;

        for (int i = 0; i < safeCount; i++) {
            PillTier rolled = rank.rollPillResult(random);

            // Tier-up is rolled before the failure rescue, once per pill.
            if (safeTierUp > 0.0D && random.m_188501_() < safeTierUp) {
                // A failure (null) upgraded here becomes a LOW pill, and the top tier stays as it
                // is, so a tier-up never lowers a result.
                rolled = upgrade(rolled);
            }

            // The rescue only turns a failure into a low-tier pill; an existing pill is never touched.
            if (rolled == null && safeRescue > 0.0D && random.m_188500_() < safeRescue) {
                rolled = PillTier.LOW;
            }

            // Each pill lands in exactly one bucket, so successfulCount plus failedCount equals
            // the clamped pill count.
            if (rolled == null) {
                failures++;
            } else {
                counts[rolled.ordinal()]++;
            }
        }

        return new AlchemyBatchResult(counts, failures);
    }

    /**
     * 按概率决定每枚丹是否保留。保留的丹品阶保持不变；
     * 未命中的丹药计为失败。
     */
    public AlchemyBatchResult applyYieldChance(double chance, RandomSource random) {
        // At 1 or above every pill is kept, so the same instance is returned; at 0 or below every
        // pill becomes a failure.
        if (chance >= 1.0D) return this;
        int[] kept = new int[TIER_COUNT];
        int failed = failedCount;
        for (int tier = 0; tier < TIER_COUNT; tier++) {
            for (int i = 0; i < tierCounts[tier]; i++) {
                // One draw per pill: with chance 0.5 and 4 MID pills, about two stay in MID and
                // the rest are added to failed, keeping the total unchanged.
                if (random.m_188500_() < chance) kept[tier]++;
                else failed++;
            }
        }
        return new AlchemyBatchResult(kept, failed);
    }

    /**
     * 使用已存储的结果数量（不重新随机）。数组固定为 TIER_COUNT
     * 个槽位；过长或过短的输入数组一律截断/补零，不足部分计为失败。
     */
    public static AlchemyBatchResult fromStoredCounts(int pillCount, int[] storedCounts, int storedFailedCount) {
        int target = Math.max(0, Math.min(64, pillCount));
        int[] counts = new int[TIER_COUNT];
        int remaining = target;
        if (storedCounts != null) {
            // Copies at most TIER_COUNT slots and stops once the target is used up; negative
            // entries count as 0. Example: target 10 and stored {6, 7} give {6, 4} with nothing
            // left.
            for (int i = 0; i < Math.min(TIER_COUNT, storedCounts.length) && remaining > 0; i++) {
                int accepted = Math.min(remaining, Math.max(0, storedCounts[i]));
                counts[i] = accepted;
                remaining -= accepted;
            }
        }
        // These two lines together make failures equal to whatever the tier slots left over, so
        // the result always totals the clamped pill count; target 10 with stored {3} gives 7
        // failures.
        int failures = Math.min(remaining, Math.max(0, storedFailedCount));
        failures += remaining - failures;
        return new AlchemyBatchResult(counts, failures);
    }

    /** 旧 PillTier ordinal；越界值（如 -1）视为失败。 */
    public static AlchemyBatchResult fromLegacy(int pillCount, int legacyTierOrdinal) {
        int target = Math.max(0, Math.min(64, pillCount));
        int[] counts = new int[TIER_COUNT];
        // An in-range ordinal puts the whole batch into that tier; any other value makes every
        // pill a failure.
        if (legacyTierOrdinal >= 0 && legacyTierOrdinal < TIER_COUNT) {
            counts[legacyTierOrdinal] = target;
            return new AlchemyBatchResult(counts, 0);
        }
        return new AlchemyBatchResult(counts, target);
    }

    /**
     * Behaves exactly like fromStoredCounts, including its clamping and its padding of failures.
     */
    public static AlchemyBatchResult ofCounts(int pillCount, int[] tierCounts, int failedCount) {
        return fromStoredCounts(pillCount, tierCounts, failedCount);
    }

    private static double clampChance(double chance) {
        if (!Double.isFinite(chance)) return 0.0D;
        return Math.max(0.0D, Math.min(1.0D, chance));
    }

    /**
     * A null tier maps to LOW, the top tier maps to itself, and every other tier moves to the next
     * ordinal.
     */
    private static PillTier upgrade(PillTier tier) {
        if (tier == null) return PillTier.LOW;
        PillTier[] values = PillTier.values();
        int next = tier.ordinal() + 1;
        return next < values.length ? values[next] : tier;
    }

    public int count(PillTier tier) {
        return tierCounts[tier.ordinal()];
    }

    public int[] tierCounts() {
        // Returns a copy so callers cannot change this result's counts.
        return Arrays.copyOf(tierCounts, tierCounts.length);
    }

    public int failedCount() {
        return failedCount;
    }

    public int successfulCount() {
        int total = 0;
        for (int count : tierCounts) total += count;
        return total;
    }

    public int totalCount() {
        return successfulCount() + failedCount;
    }

    public int experienceGain() {
        // Example: 3 LOW, 1 MID and 2 failures give 2*2 + 3*5 + 1*15 = 34.
        int total = failedCount * AlchemyRank.xpGainForFailure();
        for (PillTier tier : PillTier.values()) {
            total += count(tier) * AlchemyRank.xpGainFor(tier);
        }
        return total;
    }
}
