// Stand-in for Minecraft's SmeltingRecipe: a furnace recipe (one input smelted into one result).
package net.minecraft.world.item.crafting;

import net.minecraft.world.Container;

public interface SmeltingRecipe extends Recipe<Container> {
}
