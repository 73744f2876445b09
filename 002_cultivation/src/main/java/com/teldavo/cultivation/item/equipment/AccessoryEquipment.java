/*
 * Marks an item as accessory equipment and exposes the tier it reports.
 */
package com.teldavo.cultivation.item.equipment;

import com.teldavo.cultivation.cultivation.ItemTier;

/** Accessory identity contract. */
public interface AccessoryEquipment {
    ItemTier equipmentTier();
}
