/*
 * Item handler that inserts or extracts by item match instead of by slot, with the same simulate
 * meaning as IItemHandler.
 */
package com.teldavo.cultivation.technology;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

public interface IndexedStorage extends IItemHandler {
    ItemStack insertMatching(ItemStack stack, boolean simulate, boolean ownerOnly);

    ItemStack extractMatching(ItemStack example, int amount, boolean simulate);
}
