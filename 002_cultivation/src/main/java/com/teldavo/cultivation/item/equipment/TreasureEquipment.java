/*
 * Gives a treasure equipment item's tier.
 */
package com.teldavo.cultivation.item.equipment;

import com.teldavo.cultivation.cultivation.ItemTier;

public interface TreasureEquipment {
    ItemTier equipmentTier();
}
