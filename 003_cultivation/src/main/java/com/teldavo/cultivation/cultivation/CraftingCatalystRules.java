/*
 * Rules for a crafting catalyst that raises the chance of an output moving up a tier;
 * implementations supply the per-stack bonus and the cap, and the defaults combine them.
 */
package com.teldavo.cultivation.cultivation;

import net.minecraft.world.item.ItemStack;

public interface CraftingCatalystRules {
    boolean isCatalyst(ItemStack stack);

    double tierUpBonus(ItemStack stack);

    double maxTierUpChance();

    /**
     * A negative or non-finite baseline counts as 0, and the sum is then clamped to the range 0 to
     * maxTierUpChance().
     */
    default double effectiveTierUpChance(double baseline, ItemStack stack) {
        double safeBaseline = Double.isFinite(baseline) ? Math.max(0.0, baseline) : 0.0;
        double combined = safeBaseline + tierUpBonus(stack);
        return Math.max(0.0, Math.min(maxTierUpChance(), combined));
    }

    /**
     * Gain from this stack over the f_41583_ stack at the same baseline; the cap can shrink that
     * gain.
     */
    default double marginalTierUpChance(double baseline, ItemStack stack) {
        return effectiveTierUpChance(baseline, stack)
                - effectiveTierUpChance(baseline, ItemStack.f_41583_);
    }
}
