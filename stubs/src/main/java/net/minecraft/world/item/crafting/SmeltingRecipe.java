// Stand-in for Minecraft's SmeltingRecipe: a furnace recipe (one input smelted into one result).
package net.minecraft.world.item.crafting;

import net.minecraft.world.Container;

public interface SmeltingRecipe extends Recipe<Container> {
    /** getCookingTime: how many ticks one smelt takes */
    int m_43753_();

    /** getResultItem: what one smelt gives */
    net.minecraft.world.item.ItemStack m_8043_(net.minecraft.core.RegistryAccess registries);
}
