/*
 * Holds how many pills of one alchemy batch landed in each PillTier and how many failed, and never
 * changes after construction. Results come from rolling through AlchemyOutcomeProfile, or are
 * rebuilt from saved counts through fromStoredCounts, ofCounts or fromLegacy. The restore paths
 * clamp the pill count to 0..64 and make the tier counts plus failures add up to exactly that
 * total. applyYieldChance returns a new instance, and experienceGain prices the stored counts with
 * AlchemyRank's per-tier and failure rates.
 */
package com.teldavo.cultivation.cultivation.alchemy;

import java.util.Arrays;

import net.minecraft.util.RandomSource;

/**
 * 一次炼丹会话的结果。
 */
public final class AlchemyBatchResult {
    /**
     * Every counts array is sized to the PillTier declaration, so index i always holds the count
     * for the tier with ordinal i.
     */
    private static final int TIER_COUNT = PillTier.values().length;

    private final int[] tierCounts;
    private final int failedCount;

    private AlchemyBatchResult(int[] tierCounts, int failedCount) {
        this.tierCounts = tierCounts;
        this.failedCount = failedCount;
    }

    /** 按某个丹师的等级概率与失败救援进行一次完整结算。 */
    public static AlchemyBatchResult roll(int pillCount, AlchemyRank rank, RandomSource random, double tierUpChance,
            double failureRescueChance) {
        return AlchemyOutcomeProfile.of(rank, tierUpChance, failureRescueChance, 1.0).rollBatch(pillCount, random);
    }

    /** 按独立的产出成功率处理已有结果；剩余件数转为炼丹失败。 */
    public AlchemyBatchResult applyYieldChance(double yieldChance, RandomSource random) {
        // A yield of 1 or more keeps every pill, so no random draws are used and the same instance
        // is returned.
        if (yieldChance >= 1.0) {
            return this;
        }
        int[] kept = new int[TIER_COUNT];
        int failed = failedCount;
        for (int tier = 0; tier < TIER_COUNT; tier++) {
            // Each successful pill gets its own draw. For example, counts {2,1} where only the
            // first draw falls below yieldChance become kept {1,0}, with 2 added to the failures
            // already stored.
            for (int i = 0; i < tierCounts[tier]; i++) {
                if (random.m_188500_() < yieldChance) {
                    kept[tier]++;
                } else {
                    failed++;
                }
            }
        }
        return new AlchemyBatchResult(kept, failed);
    }

    /** 从存档恢复，并校正计数合计使其等于 {@code pillCount}（限制在 0 到 64 之间）；不足部分计为失败。 */
    public static AlchemyBatchResult fromStoredCounts(int pillCount, int[] tierCounts, int failedCount) {
        // The total is clamped before anything else. For example, pillCount 70 becomes 64 and -5
        // becomes 0.
        int remaining = Math.max(0, Math.min(64, pillCount));
        int[] counts = new int[TIER_COUNT];

        if (tierCounts != null) {
            // Tiers are filled in declaration order until the total runs out. Negative entries
            // count as 0, and any surplus in later tiers is dropped. For example, pillCount 5 with
            // {3,4} gives {3,2}.
            for (int i = 0; i < Math.min(TIER_COUNT, tierCounts.length) && remaining > 0; i++) {
                int accepted = Math.min(remaining, Math.max(0, tierCounts[i]));
                counts[i] = accepted;
                remaining -= accepted;
            }
        }

        // These two lines always leave failures equal to remaining, so the stored failure count
        // cannot change the result. For example, pillCount 10 with tiers {3} and failed 2 gives
        // remaining 7, then 2 plus 5 makes 7 failures.
        int failures = Math.min(remaining, Math.max(0, failedCount));
        failures += remaining - failures;
        return new AlchemyBatchResult(counts, failures);
    }

    /** 兼容旧存档：全部件数记为同一品阶；无效品阶序号视为失败。 */
    public static AlchemyBatchResult fromLegacy(int pillCount, int legacyTierOrdinal) {
        int safeCount = Math.max(0, Math.min(64, pillCount));
        int[] counts = new int[TIER_COUNT];
        // A negative or too-large ordinal turns the whole clamped count into failures.
        if (legacyTierOrdinal >= 0 && legacyTierOrdinal < TIER_COUNT) {
            counts[legacyTierOrdinal] = safeCount;
            return new AlchemyBatchResult(counts, 0);
        }
        return new AlchemyBatchResult(counts, safeCount);
    }

    /**
     * 由成功/失败计数构造结果，校正规则与 {@link #fromStoredCounts} 相同。
     *
     * <p>成功计数的顺序是 {@link PillTier} 的声明顺序。</p>
     */
    public static AlchemyBatchResult ofCounts(int pillCount, int[] tierCounts, int failedCount) {
        return fromStoredCounts(pillCount, tierCounts, failedCount);
    }

    public int count(PillTier tier) {
        return tierCounts[tier.ordinal()];
    }

    /**
     * Returns a copy, so callers cannot change this result's counts.
     */
    public int[] tierCounts() {
        return Arrays.copyOf(tierCounts, tierCounts.length);
    }

    public int failedCount() {
        return failedCount;
    }

    public int successfulCount() {
        int count = 0;
        for (int value : tierCounts) {
            count += value;
        }
        return count;
    }

    public int totalCount() {
        return successfulCount() + failedCount;
    }

    /** 批量结果的经验总和，失败数量也按件计入。 */
    public int experienceGain() {
        // Each failed pill earns the failure experience, and each successful pill earns the
        // experience for its tier.
        int experience = failedCount * AlchemyRank.xpGainForFailure();
        for (PillTier tier : PillTier.values()) {
            experience += count(tier) * AlchemyRank.xpGainFor(tier);
        }
        return experience;
    }
}
