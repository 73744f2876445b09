package com.teldavo.cultivation.item;

import net.minecraft.world.item.Item;

/** The soul reaper's token: a Difu credential; never a cherished gift or loot-pool item. */
public class SoulReaperTokenItem extends Item {
    public SoulReaperTokenItem(Item.Properties properties) {
        super(properties);
    }
}
