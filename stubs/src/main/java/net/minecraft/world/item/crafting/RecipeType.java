// Stand-in for Minecraft's RecipeType: a kind of recipe (crafting, smelting, ...).
package net.minecraft.world.item.crafting;

public interface RecipeType<T extends Recipe<?>> {
    /** CRAFTING */
    RecipeType<CraftingRecipe> f_44107_ = simple("crafting");

    /** simple: a recipe type known by its name. */
    static <T extends Recipe<?>> RecipeType<T> simple(String name) {
        return new RecipeType<>() {
            @Override
            public String toString() {
                return name;
            }
        };
    }

    /** SMELTING */
    RecipeType<SmeltingRecipe> f_44108_ = simple("smelting");
}
