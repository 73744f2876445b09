// Stand-in for JEI's IGuiHelper: makes the standard drawables.
package mezz.jei.api.helpers;

import mezz.jei.api.gui.drawable.IDrawable;
import net.minecraft.world.item.ItemStack;

public interface IGuiHelper {
    IDrawable createDrawableItemStack(ItemStack stack);

    /** The arrow drawn between inputs and outputs. */
    IDrawable getRecipeArrow();
}
