// Stand-in for JEI's RecipeType: the id and recipe class of one kind of recipe shown in JEI.
package mezz.jei.api.recipe;

import net.minecraft.resources.ResourceLocation;

/**
 * Equality and hash rest on the uid alone, so two types with one uid but different recipe classes
 * count as equal here.
 */
public final class RecipeType<T> {
    private final ResourceLocation uid;
    private final Class<? extends T> recipeClass;

    public RecipeType(ResourceLocation uid, Class<? extends T> recipeClass) {
        this.uid = uid;
        this.recipeClass = recipeClass;
    }

    public static <T> RecipeType<T> create(String namespace, String path, Class<? extends T> recipeClass) {
        return new RecipeType<>(new ResourceLocation(namespace, path), recipeClass);
    }

    public ResourceLocation getUid() {
        return uid;
    }

    public Class<? extends T> getRecipeClass() {
        return recipeClass;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RecipeType<?> type && type.uid.equals(uid);
    }

    @Override
    public int hashCode() {
        return uid.hashCode();
    }
}
