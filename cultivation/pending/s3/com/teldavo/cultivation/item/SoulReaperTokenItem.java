package com.teldavo.cultivation.item;

import net.minecraft.world.item.Item;

public class SoulReaperTokenItem extends Item {
    public SoulReaperTokenItem(Item.Properties properties) {
        super(properties);
    }
}
