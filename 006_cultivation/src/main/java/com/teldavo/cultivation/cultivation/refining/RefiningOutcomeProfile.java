/*
 * Turns a recipe, a rank and a requested tier-up chance into an outcome distribution, with failure
 * in slot 0 and each ItemTier in slot ordinal + 1. forRecipe checks its cases in order: not
 * refinable at this rank gives certain failure, an upgrade recipe splits between failure and its
 * target, a fixed tier is certain, and otherwise the rank's percentage table is spread across raw
 * and one-step-upgraded tiers, each resolved by the recipe. rollInput follows the same case order,
 * but only the upgrade case draws against the stored chances; fixed and dynamic results come
 * straight from the recipe or the rank.
 */
package com.teldavo.cultivation.cultivation.refining;

import com.teldavo.cultivation.cultivation.ItemTier;

import java.util.Arrays;

import net.minecraft.util.RandomSource;

/** Dense deterministic outcome distribution for one rank and requested tier-up chance. */
public final class RefiningOutcomeProfile {
    /**
     * Slot layout shared by chances and by the rank's probability table: index 0 is failure, tier
     * t is t.ordinal() + 1.
     */
    private static final int FAILURE_INDEX = 0;
    private static final int TIER_INDEX_OFFSET = 1;

    private final double[] chances;
    private final RefiningRecipe recipe;
    private final RefiningRank rank;
    private final double tierUpChance;

    private RefiningOutcomeProfile(
            double[] chances,
            RefiningRecipe recipe,
            RefiningRank rank,
            double tierUpChance
    ) {
        this.chances = chances;
        this.recipe = recipe;
        this.rank = rank;
        this.tierUpChance = tierUpChance;
    }

    /**
     * Returns null for failure; the dynamic branch rolls through the rank, not through this
     * profile's array.
     */
    public ItemTier rollInput(RandomSource random) {
        if (recipe == null || rank == null
                || !recipe.canRefineAtRank(rank)) {
            return null;
        }
        if (recipe.isUpgradeRecipe()) {
            return random.m_188500_() < chanceFor(recipe.upgradeTargetTier())
                    ? recipe.upgradeTargetTier()
                    : null;
        }
        if (recipe.fixedResultTier() != null) {
            return recipe.fixedResultTier();
        }
        return rank.rollItemResult(random, tierUpChance);
    }

    public static RefiningOutcomeProfile forRecipe(
            RefiningRecipe recipe,
            RefiningRank rank,
            double tierUpChance
    ) {
        // One slot per ItemTier plus the failure slot.
        double[] result = new double[ItemTier.values().length + 1];
        if (recipe == null || rank == null
                || !recipe.canRefineAtRank(rank)) {
            result[FAILURE_INDEX] = 1.0;
            return new RefiningOutcomeProfile(
                    result,
                    recipe,
                    rank,
                    tierUpChance
            );
        }
        if (recipe.isUpgradeRecipe()) {
            ItemTier target = recipe.upgradeTargetTier();
            double success = RefiningUpgradeRules.successChance(
                    target,
                    rank,
                    tierUpChance
            );
            // Failure takes 1 - success even when the target tier is null and no tier slot is
            // filled.
            result[FAILURE_INDEX] = 1.0 - success;
            if (target != null) {
                result[index(target)] = success;
            }
            return new RefiningOutcomeProfile(
                    result,
                    recipe,
                    rank,
                    tierUpChance
            );
        }
        ItemTier fixedTier = recipe.fixedResultTier();
        if (fixedTier != null) {
            result[index(fixedTier)] = 1.0;
            return new RefiningOutcomeProfile(
                    result,
                    recipe,
                    rank,
                    tierUpChance
            );
        }

        // Clamps the requested chance to 0..1, with NaN or infinity treated as 0; e.g. 1.5 becomes
        // 1.0 and -0.2 becomes 0.0.
        double upgradeChance = Double.isFinite(tierUpChance)
                ? Math.max(0.0, Math.min(1.0, tierUpChance))
                : 0.0;
        // Entries are percentages laid out like chances. Example: an entry of 40 with
        // upgradeChance 0.25 adds 0.30 to its own resolved tier and 0.10 to the resolved upgraded
        // tier.
        int[] base = rank.probabilities();
        for (int rawIndex = 0; rawIndex < base.length; rawIndex++) {
            double baseChance = base[rawIndex] / 100.0;
            addResolved(
                    result,
                    recipe,
                    rank,
                    outcomeForIndex(rawIndex),
                    baseChance * (1.0 - upgradeChance)
            );
            addResolved(
                    result,
                    recipe,
                    rank,
                    upgradedOutcomeForIndex(rawIndex),
                    baseChance * upgradeChance
            );
        }
        return new RefiningOutcomeProfile(
                result,
                recipe,
                rank,
                tierUpChance
        );
    }

    public double failureChance() {
        return chances[FAILURE_INDEX];
    }

    public double successChance() {
        return 1.0 - failureChance();
    }

    public double chanceFor(ItemTier tier) {
        return tier == null ? 0.0 : chances[index(tier)];
    }

    /**
     * A copy, so callers cannot alter the profile's distribution.
     */
    public double[] chancesCopy() {
        return Arrays.copyOf(chances, chances.length);
    }

    private static void addResolved(
            double[] result,
            RefiningRecipe recipe,
            RefiningRank rank,
            ItemTier rawTier,
            double chance
    ) {
        // Zero-weight portions skip the recipe's resolve call.
        if (chance <= 0.0) {
            return;
        }
        // The recipe may move the raw tier, e.g. to fit its own limits; a null result is added to
        // failure.
        ItemTier resolved = recipe.resolveDynamicResultTier(
                rawTier,
                rank
        );
        result[resolved == null ? FAILURE_INDEX : index(resolved)] += chance;
    }

    private static int index(ItemTier tier) {
        return tier.ordinal() + TIER_INDEX_OFFSET;
    }

    /**
     * Maps a raw table index back to a tier, with 0 meaning failure.
     */
    private static ItemTier outcomeForIndex(int index) {
        return index == FAILURE_INDEX
                ? null
                : ItemTier.values()[index - TIER_INDEX_OFFSET];
    }

    /**
     * The tier one step above the raw outcome, as RefiningRank.upgradeItemTier defines it.
     */
    private static ItemTier upgradedOutcomeForIndex(int index) {
        return RefiningRank.upgradeItemTier(
                outcomeForIndex(index)
        );
    }
}
