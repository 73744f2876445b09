package com.teldavo.cultivation.item;

import net.minecraft.world.item.Item;

public class GoldenCoreMaterialItem extends Item {
    public GoldenCoreMaterialItem(Item.Properties properties) {
        super(properties);
    }
}
