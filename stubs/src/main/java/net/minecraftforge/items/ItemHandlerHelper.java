// Stand-in for Forge's ItemHandlerHelper: puts a stack into an item handler, topping up matching stacks first.
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

public final class ItemHandlerHelper {
    private ItemHandlerHelper() {
    }

    /** Inserts into slots already holding the same item, then into empty slots; returns what did not fit. */
    public static ItemStack insertItemStacked(IItemHandler inventory, ItemStack stack, boolean simulate) {
        if (inventory == null || stack.m_41619_()) {
            return stack;
        }
        ItemStack remaining = stack;
        for (int slot = 0; slot < inventory.getSlots() && !remaining.m_41619_(); slot++) {
            ItemStack present = inventory.getStackInSlot(slot);
            if (!present.m_41619_() && ItemStack.m_150942_(present, remaining)) {
                remaining = inventory.insertItem(slot, remaining, simulate);
            }
        }
        for (int slot = 0; slot < inventory.getSlots() && !remaining.m_41619_(); slot++) {
            if (inventory.getStackInSlot(slot).m_41619_()) {
                remaining = inventory.insertItem(slot, remaining, simulate);
            }
        }
        return remaining;
    }
}
