package com.teldavo.cultivation.item.equipment;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.equipment.RelicAccessory;

import net.minecraft.world.item.Item;

/**
 * An accessory that is one of the named relics: the relic decides its bonuses and set
 * (RelicAccessoryRules counts the strongest copy of each relic once), the tier grades its power.
 */
public class RelicAccessoryItem extends Item implements AccessoryEquipment {
    /** Which relic this item is. */
    public final RelicAccessory relic;
    private final ItemTier tier;

    /** A relic always stacks to one; a null tier or relic is refused. */
    public RelicAccessoryItem(Item.Properties properties, ItemTier tier, RelicAccessory relic) {
        super(properties.m_41487_(1));
        if (tier == null || relic == null) {
            throw new IllegalArgumentException("relic accessory metadata");
        }
        this.tier = tier;
        this.relic = relic;
    }

    @Override
    public ItemTier equipmentTier() {
        return tier;
    }
}
