/*
 * Checks ImmortalBagStorage on a newly made immortal bag. Only the immortal tier is eligible.
 * After items are put in, openOrMigrate moves them from the bag's inline "BagItems" tag into a
 * library object that the bag then refers to. resolve returns that same object, and a bag that was
 * never migrated resolves to null.
 */
package com.teldavo.cultivation.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.item.StorageBagItem;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class ImmortalBagStorageTest {
    @Test
    void anImmortalBagMovesItsItemsIntoALibraryThatTheBagThenFinds() {
        Launcher host = TestHost.get();
        ItemStack bag = new ItemStack(ModItems.STORAGE_BAG_IMMORTAL.get());
        assertTrue(ImmortalBagStorage.eligible(bag));
        assertFalse(ImmortalBagStorage.eligible(new ItemStack(ModItems.STORAGE_BAG_HIGH.get())), "only the immortal tier");
        // All 12 bones fit, so nothing is returned.
        ItemStack rest = StorageBagItem.insertIntoBag(host.player, bag, com.teldavo.cultivation.cultivation.ItemTier.IMMORTAL,
                new ItemStack(ModItems.DEMON_BONE.get(), 12));
        assertTrue(rest.m_41619_());

        // The first open moves the inline items into the library.
        ImmortalBagStorage library = ImmortalBagStorage.openOrMigrate(bag);
        assertNotNull(library);
        assertTrue(ImmortalBagStorage.referenced(bag));
        assertFalse(bag.m_41783_().m_128441_("BagItems"), "the inline copy is gone once the library holds it");
        // resolve gives the very object that openOrMigrate returned.
        assertSame(library, ImmortalBagStorage.resolve(bag));
        assertEquals(12, library.contents().m_18947_(ModItems.DEMON_BONE.get()));
        assertTrue(ImmortalBagStorage.available(bag));
        // A library bag is never reported as over-stuffed.
        assertFalse(StorageBagItem.isOverStuffed(bag), "a library bag is never over-stuffed");
        // A fresh immortal bag that was never migrated resolves to null.
        assertNull(ImmortalBagStorage.resolve(new ItemStack(ModItems.STORAGE_BAG_IMMORTAL.get())));
    }
}
