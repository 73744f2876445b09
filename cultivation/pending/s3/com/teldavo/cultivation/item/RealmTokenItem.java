package com.teldavo.cultivation.item;

import net.minecraft.world.item.Item;

public class RealmTokenItem extends Item {
    public RealmTokenItem(Item.Properties properties) {
        super(properties);
    }
}
