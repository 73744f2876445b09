package com.teldavo.cultivation.item;

import net.minecraft.world.item.Item;

public class BloodBurnPillItem extends Item {
    public BloodBurnPillItem(Item.Properties properties) {
        super(properties);
    }
}
