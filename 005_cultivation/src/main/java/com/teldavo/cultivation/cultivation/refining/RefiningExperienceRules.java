/*
 * Converts refining work into experience awards pegged to what the matching alchemy rank would
 * earn in the same time. alchemyExperiencePerPill finds the alchemy rank's expected experience per
 * pill. forRecipe and forRefinement each work out the expected refining experience per attempt and
 * pass it to award. award scales the actual outcome's experience by one multiplier, so the average
 * award reaches the alchemy allowance.
 */
package com.teldavo.cultivation.cultivation.refining;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRank;
import com.teldavo.cultivation.cultivation.alchemy.PillTier;

/** Converts refining work into alchemy-equivalent proficiency. */
public final class RefiningExperienceRules {
    public static final double SINGLE_ITEM_ALLOWANCE = 1.25D;

    private RefiningExperienceRules() {
    }

    /** Expected alchemy experience per pill at the matching alchemy rank, counting failures. */
    public static double alchemyExperiencePerPill(RefiningRank rank) {
        // The alchemy rank is picked by the refining rank's ordinal, so the two enums must list
        // ranks in the same order. Index 0 holds the failure weight and index i+1 the weight for
        // pill tier i.
        int[] probabilities = AlchemyRank.values()[rank.ordinal()].probabilities();
        double total = probabilities[0] * AlchemyRank.xpGainForFailure();
        for (PillTier tier : PillTier.values()) {
            total += (double) (probabilities[tier.ordinal() + 1] * AlchemyRank.xpGainFor(tier));
        }
        // The division by 100 treats the weights as percentages, so the result is the mean
        // experience of one pill attempt.
        return total / 100.0D;
    }

    /**
     * Scales the actual outcome's experience so that the expected award reaches 1.25× the alchemy
     * experience for the same duration; the award is never scaled down.
     */
    public static int forRecipe(RefiningRecipe recipe, RefiningRank rank, int resultOrdinal, int count) {
        if (recipe == null || rank == null || !recipe.canRefineAtRank(rank) || count <= 0) return 0;
        // The expected value comes from the recipe's outcome chances at this rank, weighting
        // failure experience and every item tier's experience.
        RefiningOutcomeProfile profile = RefiningOutcomeProfile.forRecipe(recipe, rank, 0.0D);
        double expectedPerItem = profile.failureChance()
                * RefiningRank.xpGainForFailure();
        for (ItemTier tier : ItemTier.values()) {
            expectedPerItem += profile.chanceFor(tier) * RefiningRank.xpGainFor(tier);
        }
        return award(rank, recipe.durationTicks(), expectedPerItem, resultOrdinal, count);
    }

    public static int forRefinement(RefiningRank rank, int refinementLevel, boolean success) {
        double probability = RefinementData.baseChance(refinementLevel);
        double expectedPerPatch = probability * RefiningRank.xpGainFor(ItemTier.LOW)
                + (1.0D - probability) * RefiningRank.xpGainForFailure();
        // One refinement patch counts as 200 ticks of work. Success is scored as a LOW-tier
        // result, and failure is passed as ordinal -1.
        return award(rank, 200, expectedPerPatch, success ? 0 : -1, 1);
    }

    /**
     * resultOrdinal -1 means failure, and 0 or more indexes ItemTier. Any invalid argument or a
     * non-positive expectation returns 0, which also guards the division below.
     */
    private static int award(RefiningRank rank, int ticks, double expectedOutcomeXp, int resultOrdinal, int count) {
        if (rank == null || resultOrdinal < -1 || resultOrdinal >= ItemTier.values().length
                || count <= 0 || ticks <= 0 || expectedOutcomeXp <= 0.0D) {
            return 0;
        }
        int actualXp = resultOrdinal == -1
                ? RefiningRank.xpGainForFailure()
                : RefiningRank.xpGainFor(ItemTier.values()[resultOrdinal]);
        // One alchemy pill is counted per 100 ticks. For example, 20 xp per pill over 200 ticks
        // gives 40, and the allowance gives 50. An expectation of 10 then gives a multiplier of 5,
        // so an actual 12 xp with count 2 awards 120.
        double alchemyEquivalent = alchemyExperiencePerPill(rank) * ticks / 100.0D;
        double allowedExpected = alchemyEquivalent * SINGLE_ITEM_ALLOWANCE;
        double multiplier = Math.max(1.0D, allowedExpected / expectedOutcomeXp);
        // The product is rounded and then capped at Integer.MAX_VALUE before the cast, so large
        // counts cannot wrap to a negative value.
        return (int) Math.min(Integer.MAX_VALUE, Math.round(actualXp * multiplier * count));
    }
}
