package com.teldavo.cultivation.item;

import net.minecraft.world.item.Item;

public class FoundationMaterialItem extends Item {
    public FoundationMaterialItem(Item.Properties properties) {
        super(properties);
    }
}
