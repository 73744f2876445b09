/*
 * Lays out the per-item chance tooltips for alchemy and refining recipes. Both public builders
 * start from heading(), which adds the recipe name, a per-item line and the success and failure
 * rates. Each builder then appends one line per tier in enum order, and every rate passes through
 * percent().
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.alchemy.AlchemyOutcomeProfile;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRecipe;
import com.teldavo.cultivation.cultivation.alchemy.PillTier;
import com.teldavo.cultivation.cultivation.refining.RefiningOutcomeProfile;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipe;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;

/** Builds the outcome tooltips for alchemy and item refining. */
public final class CraftingOutcomeTooltip {
    private CraftingOutcomeTooltip() {
    }

    public static List<Component> alchemy(AlchemyRecipe recipe, AlchemyOutcomeProfile profile) {
        var lines = heading(recipe.displayName(), profile.successChance(), profile.failureChance());
        // Lists every PillTier in declaration order, whatever the profile's chance for it.
        for (PillTier tier : PillTier.values()) {
            lines.add(Component.m_237110_("crafting275.tier", tier.displayName(), percent(profile.chanceFor(tier))));
        }
        return lines;
    }

    public static List<Component> refining(RefiningRecipe recipe, RefiningOutcomeProfile profile) {
        var lines = heading(recipe.displayName(), profile.successChance(), profile.failureChance());
        for (ItemTier tier : ItemTier.values()) {
            lines.add(Component.m_237110_("crafting275.tier", tier.displayName(), percent(profile.chanceFor(tier))));
        }
        return lines;
    }

    private static List<Component> heading(Component name, double success, double failure) {
        var lines = new ArrayList<Component>();
        lines.add(name);
        lines.add(Component.m_237115_("crafting275.per_item"));
        lines.add(Component.m_237110_("crafting275.success", percent(success)));
        lines.add(Component.m_237110_("crafting275.failure", percent(failure)));
        return lines;
    }

    public static String percent(double chance) {
        // Chances are fractions, so 0.1234 becomes "12.34%". Locale.ROOT keeps the dot as the
        // decimal separator, and %% prints the percent sign.
        return String.format(Locale.ROOT, "%.2f%%", chance * 100.0);
    }
}
