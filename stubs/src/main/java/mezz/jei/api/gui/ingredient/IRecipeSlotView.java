// Stand-in for JEI's IRecipeSlotView: one slot of a shown recipe and the stacks it cycles through.
package mezz.jei.api.gui.ingredient;

import java.util.stream.Stream;
import mezz.jei.api.recipe.RecipeIngredientRole;
import net.minecraft.world.item.ItemStack;

public interface IRecipeSlotView {
    Stream<ItemStack> getItemStacks();

    boolean isEmpty();

    RecipeIngredientRole getRole();
}
