// Stand-in for Minecraft's CraftingContainer: the grid of a crafting table.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;

public interface CraftingContainer extends Container {
}
