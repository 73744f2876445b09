/*
 * Puts a low storage bag into equipment slot 13 of the player's cultivation data, presses the
 * mod's storage-bag key, and checks that the server player's open menu is a StorageBagMenu,
 * closing it afterwards.
 */
package com.teldavo.cultivation.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.inventory.StorageBagMenu;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The storage bag key opens the bag worn in the equipment's bag slot. */
class EquippedStorageBagKeyClientJobTest {
    @Test
    void theKeyOpensTheWornBag() {
        Launcher host = TestHost.get();
        // Index 13 is the equipment's bag slot that the key looks in.
        CultivationCapability.get(host.player).orElseThrow().setEquipmentSlot(13, new ItemStack(ModItems.STORAGE_BAG_LOW.get()));
        host.run("key key.teldavo_cultivation.open_storage_bag");
        try {
            assertInstanceOf(StorageBagMenu.class, host.player.f_36096_);
        } finally {
            // The menu is closed even after a failure, so it does not stay open into the next
            // test.
            host.run("close");
        }
    }
}
