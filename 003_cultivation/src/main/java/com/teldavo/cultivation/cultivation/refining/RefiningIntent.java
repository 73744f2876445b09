/*
 * Decides what the refining input asks for. A pending upgrade found in the first six slots comes
 * first, then the first recipe whose ingredients match. Otherwise the intent holds no recipe and a
 * refinement plan parsed with the auxiliary slots.
 */
package com.teldavo.cultivation.cultivation.refining;

import com.teldavo.cultivation.inventory.RefiningMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public record RefiningIntent(RefiningRecipe recipe, RefinementPlan refinement) {
    public static RefiningIntent resolve(List<RefiningRecipe> recipes, SimpleContainer input) {
        List<ItemStack> primary = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            ItemStack stack = input.m_8020_(i);
            // Stacks that carry blood points are hidden as empty stacks, but only for upgrade
            // detection. The recipe match below sees the real input.
            primary.add(RefinementMaterials.bloodPoints(stack) > 0 ? ItemStack.f_41583_ : stack);
        }
        RefiningMenu.PendingUpgrade upgrade = RefiningMenu.detectPendingUpgrade(recipes, primary);
        // An upgrade wins only when it has at least one item present. An upgrade with nothing
        // present falls through to the ingredient matching.
        if (upgrade != null && upgrade.present() > 0) {
            return new RefiningIntent(upgrade.recipe(), null);
        }
        for (RefiningRecipe recipe : recipes) {
            if (recipe.matchesIngredients(input, 6)) {
                return new RefiningIntent(recipe, null);
            }
        }
        return new RefiningIntent(null, RefinementPlan.parseWithAuxiliary(input));
    }
}
