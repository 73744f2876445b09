/*
 * Places a finished output into main inventory slots 0-35. findOutputSlot returns a slot where the
 * whole output fits, or -1 if there is none. placeOutput then writes there, so it expects a slot
 * chosen that way. saturatingAdd sums two longs.
 */
package com.teldavo.cultivation.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** Places final outputs into the player's main inventory. */
final class TalismanSealInventory {
    private TalismanSealInventory() {}

    /**
     * A matching stack that can take the whole output wins, even over an earlier empty slot.
     * Failing that, the first empty slot is used, or -1 when none exists. The cap is the smaller
     * of the stack's and the inventory's limits, so 60 held plus 5 more against a cap of 64 is
     * skipped.
     */
    static int findOutputSlot(Inventory inventory, ItemStack output) {
        int firstEmpty = -1;
        for (int slot = 0; slot < 36; slot++) {
            ItemStack existing = inventory.m_8020_(slot);
            if (existing.m_41619_()) {
                if (firstEmpty < 0) {
                    firstEmpty = slot;
                }
                continue;
            }
            int limit = Math.min(existing.m_41741_(), inventory.m_6893_());
            if (ItemStack.m_150942_(existing, output)
                    && existing.m_41613_() + output.m_41613_() <= limit) {
                return slot;
            }
        }
        return firstEmpty;
    }

    /**
     * An empty slot gets a copy of output. Otherwise the existing stack grows by output's count
     * with no new limit check.
     */
    static void placeOutput(Inventory inventory, int slot, ItemStack output) {
        ItemStack existing = inventory.m_8020_(slot);
        if (existing.m_41619_()) {
            inventory.m_6836_(slot, output.m_41777_());
        } else {
            existing.m_41769_(output.m_41613_());
        }
    }

    // Clamps to Long.MAX_VALUE instead of overflowing.
    static long saturatingAdd(long a, long b) {
        // For example, a = Long.MAX_VALUE - 1 and b = 5 give Long.MAX_VALUE, while 3 and 4 give 7.
        return a > Long.MAX_VALUE - b ? Long.MAX_VALUE : a + b;
    }
}
