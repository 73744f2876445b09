/*
 * Turns a recipe, a refining rank and a technique tier-up chance into a probability per outcome,
 * stored in a six-slot array: failure at 0 and each tier at its ordinal plus 1. forRecipe picks
 * one of four cases in order. First, certain failure when the rank cannot refine the recipe.
 * Second, the upgrade success chance from RefiningUpgradeRules. Third, a fixed tier with chance 1.
 * Otherwise, the rank's base percentages are split between each raw outcome and the outcome one
 * step up. The built array is only handed out as a copy.
 */
package com.teldavo.cultivation.cultivation.refining;

import com.teldavo.cultivation.cultivation.ItemTier;

import java.util.Arrays;

/**
 * 某一配方炼制结果的概率分布。
 *
 * <p>下标 0 为失败，其后依次为各阶成品。升阶配方只有失败与目标阶两种结果；
 * 固定阶配方必得该阶；其他配方按炼器等级的基础分布并计入手法升阶概率。</p>
 */
public final class RefiningOutcomeProfile {
    private static final int FAILURE_INDEX = 0;
    private static final int TIER_INDEX_OFFSET = 1;

    private final double[] chances;

    private RefiningOutcomeProfile(double[] chances) {
        this.chances = chances;
    }

    public static RefiningOutcomeProfile forRecipe(RefiningRecipe recipe,
                                                   RefiningRank rank,
                                                   double techniqueTierUpChance) {
        double[] result = new double[ItemTier.values().length + TIER_INDEX_OFFSET];
        if (recipe == null || rank == null || !recipe.canRefineAtRank(rank)) {
            result[FAILURE_INDEX] = 1d;
            return new RefiningOutcomeProfile(result);
        }
        if (recipe.isUpgradeRecipe()) {
            ItemTier target = recipe.upgradeTargetTier();
            // A null target still yields success 0 from the rules, so failure stays at 1.
            double success = RefiningUpgradeRules.successChance(target, rank, techniqueTierUpChance);
            result[FAILURE_INDEX] = 1d - success;
            if (target != null) {
                result[index(target)] = success;
            }
            return new RefiningOutcomeProfile(result);
        }
        ItemTier fixed = recipe.fixedResultTier();
        if (fixed != null) {
            result[index(fixed)] = 1d;
            return new RefiningOutcomeProfile(result);
        }

        // A non-finite technique chance counts as 0; any other value is clamped to 0..1.
        double upgrade = Double.isFinite(techniqueTierUpChance)
                ? Math.max(0d, Math.min(1d, techniqueTierUpChance)) : 0d;
        int[] base = rank.probabilities();
        // Example: base failure 40 and LOW 60 with upgrade 0.5. Failure keeps 0.2 and moves 0.2 to
        // LOW; LOW keeps 0.3 and moves 0.3 to MID. The result is 0.2, 0.5, 0.3.
        for (int rawIndex = 0; rawIndex < base.length; rawIndex++) {
            double baseChance = base[rawIndex] / 100d;
            addResolved(result, recipe, rank, outcomeForIndex(rawIndex),
                    baseChance * (1d - upgrade));
            addResolved(result, recipe, rank, upgradedOutcomeForIndex(rawIndex),
                    baseChance * upgrade);
        }
        return new RefiningOutcomeProfile(result);
    }

    public double failureChance() {
        return chances[FAILURE_INDEX];
    }

    public double successChance() {
        return 1d - failureChance();
    }

    public double chanceFor(ItemTier tier) {
        return tier == null ? 0d : chances[index(tier)];
    }

    public double[] chancesCopy() {
        return Arrays.copyOf(chances, chances.length);
    }

    private static void addResolved(double[] result, RefiningRecipe recipe,
                                    RefiningRank rank, ItemTier rawTier,
                                    double chance) {
        // Zero shares are skipped, so the recipe is never asked to resolve an outcome that cannot
        // happen.
        if (chance <= 0d) {
            return;
        }
        ItemTier resolved = recipe.resolveDynamicResultTier(rawTier, rank);
        // The recipe may remap the raw tier for this rank, and a null result is counted as
        // failure.
        result[resolved == null ? FAILURE_INDEX : index(resolved)] += chance;
    }

    private static int index(ItemTier tier) {
        return tier.ordinal() + TIER_INDEX_OFFSET;
    }

    private static ItemTier outcomeForIndex(int index) {
        return index == FAILURE_INDEX ? null : ItemTier.values()[index - TIER_INDEX_OFFSET];
    }

    private static ItemTier upgradedOutcomeForIndex(int index) {
        if (index == FAILURE_INDEX) {
            // An upgraded failure becomes a LOW item.
            return ItemTier.LOW;
        }
        ItemTier tier = outcomeForIndex(index);
        // SUPREME and IMMORTAL stay where they are, so the highest step the upgrade share can add
        // is HIGH to SUPREME.
        return tier == ItemTier.IMMORTAL || tier == ItemTier.SUPREME
                ? tier : ItemTier.values()[tier.ordinal() + 1];
    }
}
