// Stand-in for JEI's RecipeTypes: the recipe types JEI itself shows for vanilla recipes.
package mezz.jei.api.constants;

import mezz.jei.api.recipe.RecipeType;
import net.minecraft.world.item.crafting.CraftingRecipe;

public final class RecipeTypes {
    /** The crafting table recipes. */
    public static final RecipeType<CraftingRecipe> CRAFTING = RecipeType.create("minecraft", "crafting", CraftingRecipe.class);

    private RecipeTypes() {
    }
}
