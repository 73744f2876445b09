// Stand-in for Minecraft's RecipeManager: the loaded recipes by type (none until the host adds some).
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;

public class RecipeManager {
    private final Map<RecipeType<?>, List<Recipe<?>>> recipes = new LinkedHashMap<>();

    /** Host use: adds a loaded recipe. */
    public <C extends Container, T extends Recipe<C>> void add(RecipeType<T> type, T recipe) {
        recipes.computeIfAbsent(type, k -> new ArrayList<>()).add(recipe);
    }

    /** getRecipeFor: the first recipe of the type that matches the container. */
    @SuppressWarnings("unchecked")
    public <C extends Container, T extends Recipe<C>> Optional<T> m_44015_(RecipeType<T> type, C container, Level level) {
        for (Recipe<?> recipe : recipes.getOrDefault(type, List.of())) {
            T typed = (T) recipe;
            if (typed.m_5818_(container, level)) {
                return Optional.of(typed);
            }
        }
        return Optional.empty();
    }

    /** getRemainingItemsFor: what the matching recipe leaves in each slot, else each slot's own stack. */
    public <C extends Container, T extends Recipe<C>> net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> m_44069_(
            RecipeType<T> type, C container, Level level) {
        Optional<T> recipe = m_44015_(type, container, level);
        if (recipe.isPresent()) {
            return recipe.get().m_7457_(container);
        }
        net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> left =
                net.minecraft.core.NonNullList.m_122780_(container.m_6643_(), net.minecraft.world.item.ItemStack.f_41583_);
        for (int i = 0; i < left.size(); i++) {
            left.set(i, container.m_8020_(i));
        }
        return left;
    }

    /** getAllRecipesFor: every loaded recipe of the type, in load order. */
    @SuppressWarnings("unchecked")
    public <C extends Container, T extends Recipe<C>> List<T> m_44013_(RecipeType<T> type) {
        List<T> out = new ArrayList<>();
        for (Recipe<?> recipe : recipes.getOrDefault(type, List.of())) {
            out.add((T) recipe);
        }
        return out;
    }

    private final Map<net.minecraft.resources.ResourceLocation, Recipe<?>> byId = new LinkedHashMap<>();

    /** Host use: adds a loaded recipe under its id. */
    public <C extends Container, T extends Recipe<C>> void add(net.minecraft.resources.ResourceLocation id, RecipeType<T> type, T recipe) {
        add(type, recipe);
        byId.put(id, recipe);
    }

    /** byKey: the recipe loaded under the id. */
    public Optional<? extends Recipe<?>> m_44043_(net.minecraft.resources.ResourceLocation id) {
        return Optional.ofNullable(byId.get(id));
    }
}
