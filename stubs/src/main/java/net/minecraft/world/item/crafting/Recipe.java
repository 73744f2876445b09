// Stand-in for Minecraft's Recipe: a recipe over a container's items.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface Recipe<C extends Container> {
    /** matches: whether the container's items fit this recipe. */
    boolean m_5818_(C container, Level level);

    /** assemble: the result for the container's items. */
    ItemStack m_5874_(C container, RegistryAccess registries);

    /** getIngredients */
    default NonNullList<Ingredient> m_7527_() {
        return NonNullList.m_122779_();
    }

    /** getRemainingItems: what stays in each slot after crafting (the items' crafting remainders; none here). */
    default NonNullList<ItemStack> m_7457_(C container) {
        return NonNullList.m_122780_(container.m_6643_(), ItemStack.f_41583_);
    }

    /** isSpecial: a recipe made in code rather than listed in a recipe book. */
    default boolean m_5598_() {
        return false;
    }

    /** canCraftInDimensions: whether the recipe fits a grid of the width and height. */
    default boolean m_8004_(int width, int height) {
        return true;
    }

    /** getId: the recipe's id (recipes that keep none answer null) */
    default net.minecraft.resources.ResourceLocation m_6423_() {
        return null;
    }

    /** getResultItem: the stack this recipe makes (recipes that name none answer empty) */
    default ItemStack m_8043_(RegistryAccess registries) {
        return ItemStack.f_41583_;
    }
}
