package com.teldavo.cultivation.item.equipment;

import net.minecraft.world.item.Item;

public class RelicAccessoryItem extends Item {
    public RelicAccessoryItem(Item.Properties properties) {
        super(properties);
    }
}
