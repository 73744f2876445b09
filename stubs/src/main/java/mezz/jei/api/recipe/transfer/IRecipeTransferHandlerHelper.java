// Stand-in for JEI's IRecipeTransferHandlerHelper: makes the standard transfer errors.
package mezz.jei.api.recipe.transfer;

import java.util.Collection;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import net.minecraft.network.chat.Component;

public interface IRecipeTransferHandlerHelper {
    IRecipeTransferError createInternalError();

    IRecipeTransferError createUserErrorWithTooltip(Component tooltipMessage);

    IRecipeTransferError createUserErrorForMissingSlots(Component tooltipMessage, Collection<IRecipeSlotView> missingItemSlots);
}
