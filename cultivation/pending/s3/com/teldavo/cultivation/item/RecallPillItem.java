package com.teldavo.cultivation.item;

import net.minecraft.world.item.Item;

public class RecallPillItem extends Item {
    public RecallPillItem(Item.Properties properties) {
        super(properties);
    }
}
