/*
 * Builds a relic accessory item directly, with no test host. It checks that the item keeps the
 * relic and tier it was given and returns 1 from m_41459_. It also checks that a null tier or a
 * null relic throws IllegalArgumentException.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.equipment.RelicAccessory;
import com.teldavo.cultivation.item.equipment.RelicAccessoryItem;
import net.minecraft.world.item.Item;
import org.junit.jupiter.api.Test;

class RelicAccessoryItemTest {
    @Test
    void relicKeepsItsRelicAndTierAndRefusesMissingMetadata() {
        RelicAccessoryItem item = new RelicAccessoryItem(new Item.Properties(), ItemTier.HIGH, RelicAccessory.HU_XIN_YU);
        assertSame(RelicAccessory.HU_XIN_YU, item.relic);
        assertSame(ItemTier.HIGH, item.equipmentTier());
        assertEquals(1, item.m_41459_());
        // Each null argument is tried on its own with the other argument valid, so each check must
        // reject its own null without help from the other.
        assertThrows(IllegalArgumentException.class,
                () -> new RelicAccessoryItem(new Item.Properties(), null, RelicAccessory.HU_XIN_YU));
        assertThrows(IllegalArgumentException.class,
                () -> new RelicAccessoryItem(new Item.Properties(), ItemTier.HIGH, null));
    }
}
