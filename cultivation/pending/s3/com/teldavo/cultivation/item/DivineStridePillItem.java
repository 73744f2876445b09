package com.teldavo.cultivation.item;

import net.minecraft.world.item.Item;

public class DivineStridePillItem extends Item {
    public DivineStridePillItem(Item.Properties properties) {
        super(properties);
    }
}
