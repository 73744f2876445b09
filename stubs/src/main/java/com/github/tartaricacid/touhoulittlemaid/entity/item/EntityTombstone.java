// Stand-in for Touhou Little Maid's maid tombstone: the grave a dead maid leaves, holding the items put into it.
package com.github.tartaricacid.touhoulittlemaid.entity.item;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public class EntityTombstone {
    private final List<ItemStack> items = new ArrayList<>();

    public void insertItem(ItemStack stack) {
        if (!stack.m_41619_()) {
            items.add(stack);
        }
    }

    public List<ItemStack> getItems() {
        return items;
    }
}
