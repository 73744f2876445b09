// Stand-in for Minecraft's RecipeSerializer: reads a recipe of one kind from its data-pack JSON.
package net.minecraft.world.item.crafting;

public interface RecipeSerializer<T extends Recipe<?>> {
    /** fromJson: the recipe with this id that the JSON describes. */
    T m_6729_(net.minecraft.resources.ResourceLocation id, com.google.gson.JsonObject json);
}
