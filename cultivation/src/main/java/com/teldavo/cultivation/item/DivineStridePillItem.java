package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.alchemy.PillTier;

import net.minecraft.world.item.Item;

/** The divine stride pill: grants Divine Stride (swift movement); its strength follows the pill's tier. */
public class DivineStridePillItem extends Item {
    private final PillTier tier;

    public DivineStridePillItem(Item.Properties properties, PillTier tier) {
        super(properties);
        this.tier = tier == null ? PillTier.values()[0] : tier;
    }

    public PillTier tier() {
        return tier;
    }
}
