/*
 * For one alchemist rank, works out the chance that a pill fails or lands in each PillTier after
 * tier-up, failure rescue and yield are applied. It also simulates a real batch using those same
 * three steps. The constructor folds the rank's base percentages through add and addYield into
 * chances, which failureChance and chanceFor read. rollBatch instead draws randomly for each pill
 * and leaves the yield step to AlchemyBatchResult.applyYieldChance. forRecipe takes rescue and
 * yield from a recipe before delegating to of.
 */
package com.teldavo.cultivation.cultivation.alchemy;

import java.util.Arrays;

import net.minecraft.util.RandomSource;

/**
 * 单个配方与丹师等级下的逐件结果分布，供预测和真实结算共用。
 */
public final class AlchemyOutcomeProfile {
    private final AlchemyRank rank;
    private final double tierUp;
    private final double rescue;
    private final double yield;
    private final double[] chances; // 0=失败，其余按 PillTier 顺序

    private AlchemyOutcomeProfile(AlchemyRank rank, double tierUp, double rescue, double yield) {
        this.rank = rank;
        this.tierUp = clamp(tierUp);
        this.rescue = clamp(rescue);
        this.yield = clamp(yield);
        this.chances = new double[PillTier.values().length + 1];

        // Base entry 0 is failure, entry i is PillTier i-1, and each value is divided by 100. A
        // tierUp share of each entry moves one tier up. For example, a 40 failure entry with
        // tierUp 0.25 sends 0.30 to failure handling and 0.10 to LOW.
        int[] base = rank.probabilities();
        for (int index = 0; index < base.length; index++) {
            PillTier raw = index == 0 ? null : PillTier.values()[index - 1];
            add(raw, base[index] / 100.0 * (1.0 - this.tierUp));
            add(upgrade(raw), base[index] / 100.0 * this.tierUp);
        }
        // Clamps each summed value back into 0..1.
        for (int i = 0; i < chances.length; i++) {
            chances[i] = clamp(chances[i]);
        }
    }

    public static AlchemyOutcomeProfile forRecipe(AlchemyRecipe recipe, AlchemyRank rank,
            double tierUp, double rescue) {
        return of(rank, tierUp, recipe.effectiveRecovery(rescue), recipe.yieldChance());
    }

    public static AlchemyOutcomeProfile of(AlchemyRank rank, double tierUp, double rescue, double yield) {
        return new AlchemyOutcomeProfile(rank, tierUp, rescue, yield);
    }

    private void add(PillTier tier, double mass) {
        if (tier == null) {
            // Rescue applies only to failure mass. The rescued share becomes LOW and then goes
            // through yield, matching rollBatch, where upgrade comes before rescue.
            chances[0] += mass * (1.0 - rescue);
            addYield(PillTier.LOW, mass * rescue);
        } else {
            addYield(tier, mass);
        }
    }

    private void addYield(PillTier tier, double mass) {
        // Mass that misses the yield is counted as failure. For example, mass 0.2 with yield 0.9
        // adds 0.18 to the tier and 0.02 to failure.
        chances[tier.ordinal() + 1] += mass * yield;
        chances[0] += mass * (1.0 - yield);
    }

    public AlchemyBatchResult rollBatch(int pillCount, RandomSource random) {
        int safeCount = Math.max(0, Math.min(64, pillCount));
        int[] tiers = new int[PillTier.values().length];
        int failed = 0;
        for (int i = 0; i < safeCount; i++) {
            PillTier rolled = rank.rollPillResult(random);
            // A tierUp or rescue of 0 skips its draw, so fewer random values are used.
            if (tierUp > 0.0 && random.m_188501_() < tierUp) {
                rolled = upgrade(rolled);
            }
            if (rolled == null && rescue > 0.0 && random.m_188500_() < rescue) {
                rolled = PillTier.LOW;
            }
            if (rolled == null) {
                failed++;
            } else {
                tiers[rolled.ordinal()]++;
            }
        }
        // The clamped count is passed along, so the result's total matches the number of pills
        // rolled.
        return AlchemyBatchResult.ofCounts(safeCount, tiers, failed).applyYieldChance(yield, random);
    }

    public double failureChance() {
        return chances[0];
    }

    public double successChance() {
        return 1.0 - failureChance();
    }

    public double chanceFor(PillTier tier) {
        return tier == null ? 0.0 : chances[tier.ordinal() + 1];
    }

    public double[] chancesCopy() {
        return Arrays.copyOf(chances, chances.length);
    }

    private static double clamp(double chance) {
        return Double.isFinite(chance) ? Math.max(0.0, Math.min(1.0, chance)) : 0.0;
    }

    private static PillTier upgrade(PillTier tier) {
        // A failure upgrades to LOW, and the top tier stays at the top.
        if (tier == null) return PillTier.LOW;
        PillTier[] tiers = PillTier.values();
        return tiers[Math.min(tier.ordinal() + 1, tiers.length - 1)];
    }
}
