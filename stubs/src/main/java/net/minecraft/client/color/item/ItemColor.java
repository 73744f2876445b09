// Stand-in for Minecraft's ItemColor: the tint of an item stack's layer.
package net.minecraft.client.color.item;

import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface ItemColor {
    /** the ARGB tint of the stack for a tint index */
    int getColor(ItemStack stack, int tintIndex);
}
