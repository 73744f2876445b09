package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.ItemTier;

import net.minecraft.world.item.Item;

/** The realm token: a key item whose grade is shown at a fixed tier. */
public class RealmTokenItem extends Item {
    /** The tier its grade is displayed with. */
    public static final ItemTier DISPLAY_TIER = ItemTier.LOW;

    public RealmTokenItem(Item.Properties properties) {
        super(properties);
    }
}
