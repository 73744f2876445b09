// Stand-in for Touhou Little Maid's ItemSmartSlab: the soul charm a maid can be stored in and released from.
package com.github.tartaricacid.touhoulittlemaid.item;

import net.minecraft.world.item.Item;

public class ItemSmartSlab extends Item {
    public ItemSmartSlab(Item.Properties properties) {
        super(properties);
    }
}
