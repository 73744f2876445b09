package com.teldavo.cultivation.entity.npc;

import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Paying spirit stones out of a cultivator's stock. */
public final class SpiritStonePayment {
    private SpiritStonePayment() {
    }

    /**
     * Takes count stones of the kind from the container; false, with the container unchanged,
     * when it holds fewer.
     */
    public static boolean tryPay(Container inventory, Item stone, int count) {
        if (inventory == null || stone == null || count < 0) return false;
        if (count == 0) return true;
        int held = 0;
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (!stack.m_41619_() && stack.m_150930_(stone)) held += stack.m_41613_();
        }
        if (held < count) return false;
        int left = count;
        for (int i = 0; i < inventory.m_6643_() && left > 0; i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (stack.m_41619_() || !stack.m_150930_(stone)) continue;
            int take = Math.min(left, stack.m_41613_());
            stack.m_41774_(take);
            left -= take;
        }
        inventory.m_6596_();
        return true;
    }
}
