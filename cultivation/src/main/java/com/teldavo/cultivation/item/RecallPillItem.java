package com.teldavo.cultivation.item;

import net.minecraft.world.item.Item;

/** The recall pill: a pill item (callers only recognise it by type). */
public class RecallPillItem extends Item {
    public RecallPillItem(Item.Properties properties) {
        super(properties);
    }
}
