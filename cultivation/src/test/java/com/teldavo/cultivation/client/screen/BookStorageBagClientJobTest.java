/*
 * Puts a low storage bag into inventory slot 20, equips it through the book's equipment page and
 * opens it with the bag key. The test checks the equipped item and the open screen type. Finally
 * clears both the bag equipment slot and inventory slot 20, so the player ends without a bag
 * either way.
 */
package com.teldavo.cultivation.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** A storage bag in the inventory is put on from the book's equipment page, and the storage bag key opens it. */
class BookStorageBagClientJobTest {
    @Test
    void aBagPutOnFromTheBookOpensWithTheBagKey() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        // The bag's equipment slot is the last of the equipment slots; finally empties it.
        int bagSlot = CultivationData.equipmentSlotCount() - 1;
        try {
            host.run("tick 1");
            // Closed first, since a fresh player starts on another screen and the book key would
            // otherwise meet it.
            host.run("close"); // the identity draw a fresh player is shown first
            // Slot 20 matches the ".20" suffix of the button pressed below, which names the
            // inventory slot to equip from.
            host.player.m_150109_().m_6836_(20, new ItemStack(ModItems.STORAGE_BAG_LOW.get()));
            // A tick lets the new stack reach the client before the book lists the inventory.
            host.run("tick 1");
            host.run("key key.teldavo_cultivation.open_cultivation_book");
            host.run("press screen.teldavo_cultivation.cultivation.equip_storage_bag.20");
            host.run("tick 1");
            // Compared by item, so the stack's count or tags play no part.
            assertEquals(ModItems.STORAGE_BAG_LOW.get(), data.getEquippedStorageBag().m_41720_(), TestHost.output());
            // The book is closed first, so the bag key acts from no open screen.
            host.run("close");
            host.run("key key.teldavo_cultivation.open_storage_bag");
            assertInstanceOf(StorageBagScreen.class, Minecraft.m_91087_().f_91080_, TestHost.output());
        } finally {
            host.run("close");
            data.setEquipmentSlot(bagSlot, ItemStack.f_41583_);
            host.player.m_150109_().m_6836_(20, ItemStack.f_41583_);
        }
    }
}
