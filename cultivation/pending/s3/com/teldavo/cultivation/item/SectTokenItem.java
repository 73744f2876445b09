package com.teldavo.cultivation.item;

import net.minecraft.world.item.Item;

public class SectTokenItem extends Item {
    public SectTokenItem(Item.Properties properties) {
        super(properties);
    }
}
