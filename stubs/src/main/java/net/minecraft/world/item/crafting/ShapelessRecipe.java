// Stand-in for Minecraft's ShapelessRecipe: a crafting-table recipe whose ingredients may sit in any slots.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapelessRecipe implements CraftingRecipe {
    private final ResourceLocation id;
    private final String group;
    private final CraftingBookCategory category;
    private final ItemStack result;
    private final NonNullList<Ingredient> ingredients;

    public ShapelessRecipe(ResourceLocation id, String group, CraftingBookCategory category, ItemStack result,
                           NonNullList<Ingredient> ingredients) {
        this.id = id;
        this.group = group;
        this.category = category;
        this.result = result;
        this.ingredients = ingredients;
    }

    /** getIngredients */
    @Override
    public NonNullList<Ingredient> m_7527_() {
        return ingredients;
    }

    @Override
    public ResourceLocation m_6423_() {
        return id;
    }

    @Override
    public ItemStack m_8043_(RegistryAccess registries) {
        return result;
    }

    /** matches: the non-empty slots can be paired one to one with the ingredients */
    @Override
    public boolean m_5818_(CraftingContainer container, Level level) {
        List<ItemStack> stacks = new ArrayList<>();
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack stack = container.m_8020_(i);
            if (!stack.m_41619_()) stacks.add(stack);
        }
        if (stacks.size() != ingredients.size()) return false;
        return pair(stacks, 0, new boolean[stacks.size()]);
    }

    /**
     * Backtracking search: each ingredient in order claims an unused stack it accepts, and gives
     * it back when the later ingredients cannot all be placed. For ingredients [A-or-B, A] and
     * stacks [A, B], the first takes A, the second fails, so the first retries with B.
     */
    private boolean pair(List<ItemStack> stacks, int ingredient, boolean[] used) {
        if (ingredient == ingredients.size()) return true;
        for (int i = 0; i < stacks.size(); i++) {
            if (used[i] || !ingredients.get(ingredient).test(stacks.get(i))) continue;
            used[i] = true;
            if (pair(stacks, ingredient + 1, used)) return true;
            used[i] = false;
        }
        return false;
    }

    /** assemble: a copy of the result */
    @Override
    public ItemStack m_5874_(CraftingContainer container, RegistryAccess registries) {
        return result.m_41777_();
    }

    /** canCraftInDimensions */
    @Override
    public boolean m_8004_(int width, int height) {
        return width * height >= ingredients.size();
    }
}
