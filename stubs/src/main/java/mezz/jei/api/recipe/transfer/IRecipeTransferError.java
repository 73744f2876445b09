// Stand-in for JEI's IRecipeTransferError: why moving a recipe's ingredients into a menu cannot be done.
package mezz.jei.api.recipe.transfer;

public interface IRecipeTransferError {
    /** INTERNAL: hide the button; USER_FACING: show why; COSMETIC: show but allow. */
    enum Type {
        INTERNAL,
        USER_FACING,
        COSMETIC
    }

    Type getType();
}
